package lunch;

/**
 * Implemented by the lunch screen for the buttons of its lunch list rows (le.LunchAdapter).
 */
public interface LunchAdapterListener {
    /**
     * A row button was tapped: action "takePhoto" or "selectPhoto" (data "") or "editBtn" (data
     * the row's JSONObject).
     */
    void onTaskAction(Object data, String action);
}
