/*
 * Background runnable started for each NFC read; it only posts a ScanFeedbackRunnable, carrying
 * the scanned code, to the activity's UI thread.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

class CardScanTask implements Runnable {
    final GuardManageRecordAddCard activity;
    final String code;

    CardScanTask(GuardManageRecordAddCard activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    public void run() {
        this.activity.runOnUiThread(new ScanFeedbackRunnable(this));
    }
}
