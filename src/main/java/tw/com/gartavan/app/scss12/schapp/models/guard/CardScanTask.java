package tw.com.gartavan.app.scss12.schapp.models.guard;

/**
 * Takes an NFC read off the caller's thread and posts the feedback to the UI thread.
 */
class CardScanTask implements Runnable {
    final GuardManageRecordAddCard card;
    final String code;

    CardScanTask(GuardManageRecordAddCard card, String code) {
        this.card = card;
        this.code = code;
    }

    public void run() {
        this.card.runOnUiThread(new ScanFeedbackRunnable(this));
    }
}
