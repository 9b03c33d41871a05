/*
 * Runnable base that holds its target through a SoftReference, so a queued task does not keep the
 * target alive; getTarget returns null once the collector has reclaimed it.
 */
package sdk.exposure.report;

import java.lang.ref.SoftReference;

abstract class SoftRefTask<T> implements Runnable {
    private final SoftReference<T> ref;

    protected SoftRefTask(T target) {
        this.ref = new SoftReference<>(target);
    }

    protected T getTarget() {
        return ref.get();
    }
}
