/*
 * Value key pairing a scene id with a scene type, used by SceneManager to index controllers. The
 * constructor turns null or empty parts into "", and equals and hashCode compare both parts. Two
 * keys therefore match only when both id and type are equal.
 */
package sdk.exposure.report;

import android.text.TextUtils;

final class SceneKey {
    private final String sceneId;
    private final String sceneType;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class check rather than instanceof keeps equality symmetric.
        if (obj == null || SceneKey.class != obj.getClass()) {
            return false;
        }
        SceneKey other = (SceneKey) obj;
        return java.util.Objects.equals(this.sceneId, other.sceneId)
                && java.util.Objects.equals(this.sceneType, other.sceneType);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(sceneId, sceneType);
    }

    private SceneKey(Builder builder) {
        // Null and empty collapse to the same key; ids null and "" build equal keys.
        this.sceneId = TextUtils.isEmpty(builder.sceneId) ? "" : builder.sceneId;
        this.sceneType = TextUtils.isEmpty(builder.sceneType) ? "" : builder.sceneType;
    }

    static final class Builder {
        private String sceneId = "";
        private String sceneType = "";

        Builder setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        Builder setSceneType(String sceneType) {
            this.sceneType = sceneType;
            return this;
        }

        SceneKey build() {
            return new SceneKey(this);
        }
    }
}
