/*
 * Runs when an alert is followed: marks it handled with true, then opens its url with an open mode
 * translated from the alert's openMode.
 */
package app.internal;

import app.proto.AlertProto;

public final class ClickTrackingTask implements Runnable {
    public final AlertProto alert;

    public ClickTrackingTask(AlertProto alert) {
        this.alert = alert;
    }

    @Override
    public void run() {
        AlertState.markHandled(alert, true);
        String url = alert.url;
        int activityMode;
        // openMode 1 maps to 2, values 3 and 4 pass through unchanged, and every other value,
        // including 0 and 2, becomes 1.
        switch (alert.openMode) {
            case 1:
                activityMode = 2;
                break;
            case 3:
                activityMode = 3;
                break;
            case 4:
                activityMode = 4;
                break;
            default:
                activityMode = 1;
                break;
        }
        com.appbrain.ads.UrlOpener.openUrl(null, url, activityMode);
    }
}
