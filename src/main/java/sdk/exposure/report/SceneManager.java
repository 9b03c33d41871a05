/*
 * Process-wide registry of SceneController objects keyed by scene id and type. obtain and
 * getOrCreate return the controller found for a scene id, or create and store one with the given
 * provider; find looks one up by id. The singleton comes from a holder class, which the JVM
 * initializes once, on first use of getInstance.
 */
package sdk.exposure.report;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class SceneManager {
    private static class SingletonHolder {
        private static final SceneManager instance = new SceneManager();
    }

    private final ConcurrentHashMap<SceneKey, SceneController> controllers = new ConcurrentHashMap<>();

    private SceneManager() {

    }

    private SceneProvider defaultProvider() {
        return ProviderFactory.instance().defaultProvider();
    }

    public static SceneManager getInstance() {
        return SingletonHolder.instance;
    }

    public SceneController obtain(SceneConfig config) {
        return getOrCreate(config, defaultProvider());
    }

    /**
     * Synchronized so two threads asking for the same new scene cannot both pass the find check
     * and create two controllers.
     */
    public synchronized SceneController getOrCreate(SceneConfig config, SceneProvider provider) {
        // A null config or provider, or an empty scene id, returns null without creating anything.
        if (config == null || provider == null) {
            return null;
        }
        String sceneId = config.getSceneId();
        if (TextUtils.isEmpty(sceneId)) {
            return null;
        }
        String type = ReportUtils.stringOrDefault(config.getSceneType(), "EmptySceneId");
        // An existing controller is returned as is, so the config and provider passed on later
        // calls are ignored.
        SceneController controller = find(sceneId);
        if (controller != null) {
            return controller;
        }
        controller = new SceneController(config, provider);
        SceneKey pair = new SceneKey.Builder().setSceneId(sceneId).setSceneType(type).build();
        controllers.put(pair, controller);
        return controller;
    }

    public SceneController find(String sceneId) {
        if (TextUtils.isEmpty(sceneId)) {
            return null;
        }
        // Lookups always use the type "EmptySceneId"; find("home") looks for the key ("home",
        // "EmptySceneId").
        SceneKey pair = new SceneKey.Builder().setSceneId(sceneId).setSceneType("EmptySceneId").build();
        return controllers.get(pair);
    }
}
