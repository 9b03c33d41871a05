/*
 * Base settings shared by scene configurations: enabled, verbose and async flags plus header and
 * extra-data maps. Subclasses pass their builder to the protected constructor, which takes over
 * its values. SettingsBuilder uses a self-typed parameter so its setters return the concrete
 * builder, which keeps chaining into subclass setters working.
 */
package sdk.exposure.report;

import java.util.Map;
import java.util.Set;

public abstract class ReportSettings {
    private final boolean enabled;
    private final boolean verbose;
    private final boolean asyncEnabled;
    private final Map<String, String> headers;
    private final Map<String, String> extraData;

    /**
     * The maps are stored by reference, not copied, so later changes to a map given to the builder
     * show up in these settings.
     */
    protected ReportSettings(SettingsBuilder<?, ?> builder) {
        this.enabled = builder.enabled;
        this.verbose = builder.verbose;
        this.asyncEnabled = builder.asyncEnabled;
        Set<String> keys = builder.keys;
        this.headers = builder.headers;
        Map<String, String> options = builder.options;
        this.extraData = builder.extraData;
    }

    Map<String, String> getExtraData() {
        return extraData;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    boolean isVerbose() {
        return verbose;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * SettingBuilder must be the concrete builder itself, as in SceneConfig.Builder extends
     * SettingsBuilder<Builder, SceneConfig>. The unchecked casts in the setters rely on that.
     */
    public static abstract class SettingsBuilder<SettingBuilder extends SettingsBuilder<SettingBuilder, Setting>,
            Setting extends ReportSettings> {
        /**
         * Defaults are reporting enabled, quiet logging, async on, and the shared ReportDefaults
         * collections until a setter replaces them.
         */
        private boolean enabled = true;
        private boolean verbose = false;
        private boolean asyncEnabled = true;
        private Set<String> keys = ReportDefaults.keys;
        private Map<String, String> headers = ReportDefaults.headers;
        private Map<String, String> options = ReportDefaults.options;
        private Map<String, String> extraData = ReportDefaults.extraData;

        protected SettingsBuilder() {

        }

        public SettingBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            self();
            // Unchecked cast to the concrete builder type, which holds only when the type
            // parameter follows the self-typed pattern above.
            return (SettingBuilder) this;
        }

        public SettingBuilder setAsyncEnabled(boolean asyncEnabled) {
            this.asyncEnabled = asyncEnabled;
            self();
            return (SettingBuilder) this;
        }

        public SettingBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            self();
            return (SettingBuilder) this;
        }

        public SettingBuilder setExtraData(Map<String, String> extraData) {
            this.extraData = extraData;
            self();
            return (SettingBuilder) this;
        }

        public SettingBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            self();
            return (SettingBuilder) this;
        }

        protected abstract SettingBuilder self();
    }
}
