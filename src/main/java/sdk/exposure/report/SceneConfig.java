/*
 * Immutable per-scene configuration on top of ReportSettings: scene and user identifiers, unit,
 * layer and experiment keys, exposure mode and timeout. Values go through Builder, and the private
 * constructor normalizes them. Null or empty strings become "", a missing mode becomes the
 * ReportDefaults value, and a non-positive timeout becomes 15 seconds. ExposureEvent reads the
 * unit id, scene id, scene name and experiment key from it.
 */
package sdk.exposure.report;

import android.text.TextUtils;

import sdk.exposure.core.model.ExposureMode;

public final class SceneConfig extends ReportSettings {
    private final String sceneId;
    private final String sceneType;
    private final String sceneName;
    private final String userId;
    private final String unitId;
    private final ExposureMode exposureType;
    private final int timeoutSeconds;
    private final String layerKey;
    private final String expKey;

    ExposureMode getExposureType() {
        return exposureType;
    }

    String getUnitId() {
        return unitId;
    }

    String getUserId() {
        return userId;
    }

    String getSceneId() {
        return sceneId;
    }

    String getSceneName() {
        return sceneName;
    }

    String getExpKey() {
        return expKey;
    }

    String getLayerKey() {
        return layerKey;
    }

    int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    String getSceneType() {
        return sceneType;
    }

    private SceneConfig(Builder builder) {
        super(builder);
        // Setters accept null, but this normalization makes getters return "" instead;
        // setSceneName(null) ends as "".
        this.sceneId = TextUtils.isEmpty(builder.sceneId) ? "" : builder.sceneId;
        this.sceneName = TextUtils.isEmpty(builder.sceneName) ? "" : builder.sceneName;
        this.sceneType = TextUtils.isEmpty(builder.sceneType) ? "" : builder.sceneType;
        this.userId = TextUtils.isEmpty(builder.userId) ? "" : builder.userId;
        this.unitId = TextUtils.isEmpty(builder.unitId) ? "" : builder.unitId;
        this.exposureType = builder.exposureType == null ? ReportDefaults.exposureType : builder.exposureType;
        // Zero or negative timeouts fall back to 15, so -5 gives 15 while 30 is kept.
        this.timeoutSeconds = builder.timeoutSeconds <= 0 ? 15 : builder.timeoutSeconds;
        this.layerKey = TextUtils.isEmpty(builder.layerKey) ? "" : builder.layerKey;
        this.expKey = TextUtils.isEmpty(builder.expKey) ? "" : builder.expKey;
    }

    /**
     * Scene type, exposure mode and timeout have no setters here, so they always keep the defaults
     * declared below.
     */
    public static final class Builder extends SettingsBuilder<Builder, SceneConfig> {
        private String sceneId = "";
        private String sceneType = "";
        private String sceneName = "";
        private String userId = "";
        private String unitId = "";
        private ExposureMode exposureType = ReportDefaults.exposureType;
        private int timeoutSeconds = 15;
        private String layerKey = "";
        private String expKey = "";

        public Builder setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUnitId(String unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder setLayerKey(String layerKey) {
            this.layerKey = layerKey;
            return this;
        }

        public Builder setExpKey(String expKey) {
            this.expKey = expKey;
            return this;
        }

        public Builder setSceneName(String sceneName) {
            this.sceneName = sceneName;
            return this;
        }

        public SceneConfig build() {
            return new SceneConfig(this);
        }

        @Override
        public Builder self() {
            getSelf();
            return this;
        }

        public Builder getSelf() {
            return this;
        }
    }
}
