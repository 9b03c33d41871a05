/*
 * Builds the event that reports one exposure. buildEvent packs scene, unit and device fields into
 * a string map, then wraps the map with the event name, experiment key and scene name through
 * EventBuilder. create is the only entry point here and always marks the exposure as automatic.
 * ExposureReportFetcher later reads this same map by key, so the names set here must match the
 * ones it reads.
 */
package sdk.exposure.report;

import sdk.exposure.core.common.event.BaseEvent;

import java.util.HashMap;

final class ExposureEvent extends BaseEvent {

    private ExposureEvent(EventBuilder builder) {
        super(builder);
    }

    private static ExposureEvent buildEvent(SceneConfig config, boolean automatic, ExposureUnit unit) {
        HashMap<String, String> params = new HashMap<>();
        putParam(params, "unit_id", config.getUnitId());
        putParam(params, "group_id", unit.getGroupId());
        putParam(params, "project_id", config.getSceneId());
        // "time" is wall-clock milliseconds at the moment the event is built, not when it is sent.
        putParam(params, "time", String.valueOf(System.currentTimeMillis()));
        putParam(params, "layer_key", unit.getLayerKey());
        putParam(params, "exp_key", unit.getExpKey());
        // Automatic maps to "1" and manual to "2"; ExposureReportFetcher.parseExposureType turns
        // these back into the protobuf enum.
        putParam(params, "exposure_type", automatic ? "1" : "2");
        putParam(params, "sdk_type", "Android");
        putParam(params, "sdk_version", "1.0.2.2");
        putParam(params, "project_version", ProjectInfo.version());
        putParam(params, "platform", PlatformInfo.platform());
        putParam(params, "os_model", PlatformInfo.osModel());
        putParam(params, "os_version", PlatformInfo.osVersion());
        // The cast lets the setter chain end in EventBuilder.build, which returns an
        // ExposureEvent.
        return ((EventBuilder) new EventBuilder()
                .setEventName("rqd_expimpression")
                .setParams(params)
                .setExpKey(config.getExpKey())
                .setSceneName(config.getSceneName()))
                .build();
    }

    static ExposureEvent create(SceneConfig config, ExposureUnit unit) {
        // Passes automatic = true, so exposure_type is always "1" for events made here.
        return buildEvent(config, true, unit);
    }

    private static final class EventBuilder extends Builder {
        @Override
        protected Builder prepare() {
            getSelf();
            return this;
        }

        protected ExposureEvent build() {
            return new ExposureEvent(this);
        }

        protected EventBuilder getSelf() {
            return this;
        }
    }
}
