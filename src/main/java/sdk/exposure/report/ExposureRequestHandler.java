/*
 * Event handler that forwards ExposureEvent instances to the shared ExposureReportFetcher and
 * returns false for every other event type.
 */
package sdk.exposure.report;

import sdk.exposure.core.common.event.BaseEvent;
import sdk.exposure.core.common.event.EventHandler;
import sdk.exposure.core.common.log.Logger;
import sdk.exposure.core.common.net.HttpClient;

final class ExposureRequestHandler implements EventHandler {
    private final Logger logger;
    private ExposureReportFetcher reporter;

    public ExposureRequestHandler(HttpClient client, Logger logger) {
        this.logger = logger;
        // Reuses the process-wide fetcher, so the client and logger given here take effect only if
        // no fetcher exists yet.
        reporter = ExposureReportFetcher.getInstance(client, logger);
    }

    @Override
    public boolean handle(BaseEvent event) {
        if (!(event instanceof ExposureEvent)) {
            return false;
        }
        if (reporter == null) {
            return false;
        }

        return reporter.report((ExposureEvent) event);
    }
}
