/*
 * Stand-in for the YC/UTE smart-band SDK's step record of one day (vendor jar, no registry serves
 * it), under the name SmartWatchActivity uses: the day's totals, split into walking and running,
 * the hourly steps and segments, and the hourly details as the band's text.
 */
package record;

import java.util.List;

public class StepRecord {
    private final String calendar;
    private final int steps;
    private final float calories;
    private final float distance;
    private final int runSteps;
    private final float runCalories;
    private final float runDistance;
    private final int runDurationTime;
    private final int walkSteps;
    private final float walkCalories;
    private final float walkDistance;
    private final int walkDurationTime;
    private final List<HourStep> hourSteps;
    private final List<WalkSegment> walkSegments;
    private final List<RunSegment> runSegments;
    private final String hourDetails;
    private final String runHourDetails;
    private final String walkHourDetails;

    public StepRecord(String calendar, int steps, float calories, float distance,
                      int runSteps, float runCalories, float runDistance, int runDurationTime,
                      int walkSteps, float walkCalories, float walkDistance, int walkDurationTime,
                      List<HourStep> hourSteps, List<WalkSegment> walkSegments, List<RunSegment> runSegments,
                      String hourDetails, String runHourDetails, String walkHourDetails) {
        this.calendar = calendar;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
        this.runSteps = runSteps;
        this.runCalories = runCalories;
        this.runDistance = runDistance;
        this.runDurationTime = runDurationTime;
        this.walkSteps = walkSteps;
        this.walkCalories = walkCalories;
        this.walkDistance = walkDistance;
        this.walkDurationTime = walkDurationTime;
        this.hourSteps = hourSteps;
        this.walkSegments = walkSegments;
        this.runSegments = runSegments;
        this.hourDetails = hourDetails;
        this.runHourDetails = runHourDetails;
        this.walkHourDetails = walkHourDetails;
    }

    public String getCalendar() {
        return calendar;
    }

    public int getSteps() {
        return steps;
    }

    public float getCalories() {
        return calories;
    }

    public float getDistance() {
        return distance;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public float getRunCalories() {
        return runCalories;
    }

    public float getRunDistance() {
        return runDistance;
    }

    public int getRunDurationTime() {
        return runDurationTime;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public float getWalkCalories() {
        return walkCalories;
    }

    public float getWalkDistance() {
        return walkDistance;
    }

    public int getWalkDurationTime() {
        return walkDurationTime;
    }

    public List<HourStep> getHourSteps() {
        return hourSteps;
    }

    public List<WalkSegment> getWalkSegments() {
        return walkSegments;
    }

    public List<RunSegment> getRunSegments() {
        return runSegments;
    }

    public String getHourDetails() {
        return hourDetails;
    }

    public String getRunHourDetails() {
        return runHourDetails;
    }

    public String getWalkHourDetails() {
        return walkHourDetails;
    }
}
