package tw.com.gartavan.app.scss12.schapp.models.awrd;

/** Adds the student matching the posted text. */
class UiStatusRunnable implements Runnable{
    final UiStatusPoster poster;

    UiStatusRunnable(UiStatusPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        // Runs on the UI thread, posted by UiStatusPoster.
        poster.activity.addStudent(poster.text);
    }
}
