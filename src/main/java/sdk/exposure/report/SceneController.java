/*
 * Owns the session for one scene. On construction it rebuilds the given SceneConfig through a
 * fresh builder and opens a SceneClient with that copy and the provider. getSession exposes the
 * client as a SceneSession, and register forwards listeners to it.
 */
package sdk.exposure.report;

import sdk.exposure.core.listener.EventListener;
import sdk.exposure.core.scene.SceneSession;

public final class SceneController {
    private final SceneConfig config;
    private final SceneProvider provider;
    private SceneClient session;

    SceneController(SceneConfig config, SceneProvider provider) {
        this.config = config;
        this.provider = provider;
        init();
    }

    private void init() {
        // The copy is built before the session, so the session never holds the caller's config
        // object. Fields not set in copyConfig, such as timeout, take the builder defaults.
        SceneConfig newConfig = copyConfig(config);
        session = new SceneClient(newConfig, provider);
    }

    private SceneConfig copyConfig(SceneConfig config) {
        // Header and extra-data maps are passed by reference, so the copy still shares those maps
        // with the original.
        return new SceneConfig.Builder()
                .setSceneId(config.getSceneId())
                .setSceneName(config.getSceneName())
                .setExpKey(config.getExpKey())
                .setUnitId(config.getUnitId())
                .setUserId(config.getUserId())
                .setHeaders(config.getHeaders())
                .setLayerKey(config.getLayerKey())
                .setExtraData(config.getExtraData())
                .setEnabled(config.isEnabled())
                .setAsyncEnabled(config.isAsyncEnabled())
                .setVerbose(config.isVerbose())
                .build();
    }

    public SceneSession getSession() {
        return session;
    }

    /**
     * Synchronized so concurrent registrations reach the session one at a time.
     */
    public synchronized void register(EventListener listener) {
        if (session != null) {
            session.register(listener);
        }
    }
}
