package tw.com.gartavan.app.scss12.schapp.models.awrd;

/** Hands the given text over to the activity's UI thread. */
class UiStatusPoster implements Runnable {
    /**
     * The activity is held strongly until the posted runnable finishes.
     */
    final AwrdInsertActivity activity;

    final String text;

    UiStatusPoster(AwrdInsertActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // Marshals the scanned text back to the UI thread, since addStudent changes views.
        activity.runOnUiThread(new UiStatusRunnable(this));
    }
}
