/*
 * Holds a task's request settings and drives its lifecycle through a guarded state machine in
 * transition, which moves between TaskState values only along allowed edges and ignores every
 * other request. Each accepted move records the new state, error or result, tells the result
 * listener, then both state listeners, then calls the matching subclass hook such as onComplete.
 * Listeners attached later have the cached state or outcome passed to the shared dispatcher.
 * transition is synchronized and state is volatile, so callbacks run under the task's lock while
 * other threads read state without it.
 */
package app.task;

import app.exception.ConnectionException;
import app.exception.DataException;
import app.listener.ProgressListener;
import app.listener.ResultListener;
import app.model.TaskKey;
import app.model.TaskResult;
import app.request.RequestOptions;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractTask {

    /**
     * One dispatcher instance is shared by every task and receives the cached values for newly set
     * listeners.
     */
    protected static StateDispatcher dispatcher = StateDispatcher.getInstance();

    protected String fileName;

    /**
     * Volatile so that threads outside the synchronized transition see the latest state; every
     * task starts at WAITING.
     */
    protected volatile TaskState state = TaskState.WAITING;

    protected RequestOptions requestOptions;

    protected String targetPath;

    protected ResultListener resultListener;

    protected ProgressListener progressListener;

    protected StateListener stateListener;

    protected StateListener internalStateListener;

    protected TaskResult result;

    protected Exception error;

    protected Map headers;

    protected Map params;

    protected boolean resumable = true;

    protected String sourceUrl;

    protected AtomicBoolean started = new AtomicBoolean(false);

    protected abstract TaskKey getTaskKey();

    /**
     * Calls stateListener before internalStateListener and skips either one when it is null.
     */
    private void notifyStateChanged(TaskState newState) {
        if (this.stateListener != null) {
            this.stateListener.onStateChanged(newState);
        }
        if (this.internalStateListener != null) {
            this.internalStateListener.onStateChanged(newState);
        }
    }

    protected void onEvent(TaskKey taskKey, String eventType) {}

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    // 设置结果监听器时主动回调一次缓存的结果
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
        // Passes the cached error and result, which stay null until the task has failed, been
        // canceled or completed.
        dispatcher.dispatch(this, null, this.error, this.result, 4);
    }

    // 设置状态监听器时主动回调一次缓存的任务状态
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
        // Passes the current state with no error or result.
        dispatcher.dispatch(this, this.state, null, null, 4);
    }

    protected abstract TaskResult transformResult(TaskResult result);

    /**
     * When needUpdateListener is true, only listeners are called and no field changes; otherwise
     * newState is applied only along allowed edges, so COMPLETED requested while WAITING does
     * nothing.
     */
    protected synchronized void transition(TaskState newState, Exception error, TaskResult result, boolean needUpdateListener) {

        // On this path an error is reported first, then a result, then a state.
        if (needUpdateListener) { // 不需要更新当前状态
            if (error != null) { // 出错
                if (this.resultListener != null) {
                    if (error instanceof DataException) {
                        this.resultListener.onFail(this.getTaskKey(), (DataException)error, null);
                    } else {
                        // Any error that is not a DataException must be a ConnectionException, or
                        // this cast throws ClassCastException.
                        this.resultListener.onFail(this.getTaskKey(), null, (ConnectionException)error);
                    }
                }
            } else if (result != null) { // 成功
                if (this.resultListener != null) {
                    this.resultListener.onSuccess(this.getTaskKey(), result);
                }
            } else if (newState != null) { // 状态改变
                // Reports the task's current state, not newState.
                notifyStateChanged(this.state);
            }
            return;
        }

        // newState must not be null here, since a switch on null throws NullPointerException.
        switch (newState) {
            case WAITING:
                // Only a resumed task returns to WAITING, closing the PAUSED or FAILED to
                // RESUMED_WAITING to WAITING cycle.
                if (this.state == TaskState.RESUMED_WAITING) {
                    this.state = TaskState.WAITING;
                    notifyStateChanged(this.state);
                }
                break;
            case IN_PROGRESS:
                if (this.state == TaskState.WAITING) {
                    this.state = TaskState.IN_PROGRESS;
                    notifyStateChanged(this.state);
                }
                break;
            case COMPLETED:
                if (this.state == TaskState.IN_PROGRESS) {
                    this.state = TaskState.COMPLETED;
                    // The transformed result is cached, so a listener set later through
                    // setResultListener gets it and not the raw one.
                    this.result = this.transformResult(result);
                    if (this.resultListener != null) {
                        this.resultListener.onSuccess(this.getTaskKey(), this.result);
                    }
                    notifyStateChanged(this.state);
                    this.onComplete();
                }
                break;
            case FAILED:
                // FAILED and PAUSED are accepted only from WAITING or IN_PROGRESS.
                if (this.state == TaskState.WAITING || this.state == TaskState.IN_PROGRESS) {
                    this.state = TaskState.FAILED;
                    this.error = error;
                    if (this.resultListener != null) {
                        if (error instanceof DataException) {
                            this.resultListener.onFail(this.getTaskKey(), (DataException)error, null);
                        } else {
                            this.resultListener.onFail(this.getTaskKey(), null, (ConnectionException)error);
                        }
                    }
                    notifyStateChanged(this.state);
                    this.onFail();
                }
                break;
            case PAUSED:
                if (this.state == TaskState.WAITING || this.state == TaskState.IN_PROGRESS) {
                    this.state = TaskState.PAUSED;
                    notifyStateChanged(this.state);
                    this.onPause();
                }
                break;
            case CANCELED:
                // Cancel is accepted from every state except CANCELED and COMPLETED, including
                // PAUSED and FAILED; the state listeners hear it before the error is stored.
                if (this.state != TaskState.CANCELED && this.state != TaskState.COMPLETED) {
                    this.state = TaskState.CANCELED;
                    notifyStateChanged(this.state);
                    this.error = error;
                    if (this.resultListener != null) {
                        // The cancel error must be null or a DataException for this cast to
                        // succeed.
                        this.resultListener.onFail(this.getTaskKey(), (DataException)error, null);
                    }
                    this.onCancel();
                }
                break;
            case RESUMED_WAITING:
                // RESUMED_WAITING is reachable only from PAUSED or FAILED, and onResume runs after
                // the listeners are told.
                if (this.state == TaskState.PAUSED || this.state == TaskState.FAILED) {
                    this.state = TaskState.RESUMED_WAITING;
                    notifyStateChanged(this.state);
                    this.onResume();
                }
                break;
            default:
                throw new IllegalStateException("invalid state: " + newState);
        }
    }

    /**
     * Each hook runs last in its transition, still holding the task's lock.
     */
    protected abstract void onComplete();

    protected abstract void onCancel();

    protected abstract void onFail();

    protected abstract void onPause();

    protected abstract void onResume();
}
