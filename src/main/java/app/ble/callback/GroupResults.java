/*
 * Holds result items either as one combined list or split into three separate lists, depending on
 * which constructor built it.
 */
package app.ble.callback;

import java.util.ArrayList;

public class GroupResults {

    private ArrayList<ResultItem> first;
    private ArrayList<ResultItem> second;
    private ArrayList<ResultItem> third;
    private ArrayList<ResultItem> all;

    /**
     * Only the combined list is set here, so getFirst, getSecond and getThird return null.
     */
    public GroupResults(ArrayList<ResultItem> getTimeSlots) {
        this.all = getTimeSlots;
    }

    public ArrayList<ResultItem> getThird() {
        return third;
    }

    public ArrayList<ResultItem> getFirst() {
        return first;
    }

    public ArrayList<ResultItem> getSecond() {
        return second;
    }

    public ArrayList<ResultItem> getAll() {
        return all;
    }

    /**
     * Sets the three split lists, leaving getAll returning null; lists are stored by reference,
     * not copied.
     */
    public GroupResults(ArrayList<ResultItem> first, ArrayList<ResultItem> second, ArrayList<ResultItem> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

}
