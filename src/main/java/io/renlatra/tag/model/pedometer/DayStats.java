/*
 * Holds one day's pedometer totals and goal state, and converts it to and from JSON. newDay builds
 * a day from raw counts, splitting totals into walk and run parts and estimating calories from the
 * shared settings' weight. accumulate folds another day's counts in and updates the goal flag and
 * streak, while copyFrom overwrites everything except the day's identity. fromJson and toJson use
 * the same keys, so a saved day reads back with the same values.
 */
package io.renlatra.tag.model.pedometer;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.renlatra.tag.AppUtils;

import org.json.JSONObject;

public class DayStats {
    public int walkSteps;
    public int runSteps;
    public int walkDuration;
    public int runDuration;
    public double calories;
    public Date date;
    public int goalReached;
    public int dayId;
    public int streak;
    public int target;
    public double walkDistance;
    public double runDistance;

    /**
     * A fresh day has a target of 5000 steps, which PedometerData.addDay may replace.
     */
    public DayStats() {
        calories = 0;
        goalReached = 0;
        streak = 0;
        target = 5000;
    }

    /**
     * Returns null only when date_ is null. Walk values are the totals minus the run part, so nrun
     * must not exceed totalSteps and nrundur must not exceed totalDuration, or the walk fields go
     * negative.
     */
    public static DayStats newDay(int totalSteps, int nrun, int totalDuration, int nrundur, Date date_, int distanceWalk, int distanceRun) {
        DayStats newday = null;

        if (date_ == null) return newday;

        newday = new DayStats();

        // totalSteps includes the run steps. For example, 1200 total and 300 run
        // give 900 walk steps. Durations are split the same way below.
        newday.walkSteps = totalSteps - nrun;
        newday.runSteps = nrun;
        newday.date = date_;
        // Days since the epoch in local time
        newday.dayId = (int)Math.floor(
                (date_.getTime() + TimeZone.getDefault().getOffset(date_.getTime())) / DateUtils.DAY_IN_MILLIS
        );
        newday.walkDuration = totalDuration - nrundur;
        newday.runDuration = nrundur;
        newday.walkDistance = distanceWalk;
        newday.runDistance = distanceRun;

        // Calories stay 0 unless the shared pedometer data exists with a weight above 1.
        if (AppUtils.pedometerData != null) {
            // A distance with no time of its own adds no calories.
            if (distanceWalk > 0 && newday.walkDuration > 0 && AppUtils.pedometerData.weight > 1) {
                // The speed term divides two ints, so it truncates before scaling: distance 1200
                // over duration 600 gives 2, times 60 and 0.109 gives 13.08, plus 3.5 gives 16.58.
                double metValue = distanceWalk/newday.walkDuration*60*0.109 + 3.5;
                // With weight 70 and duration 600 this adds 70 * 16.58 * 10 / 200, about 58.0.
                newday.calories += ((double)AppUtils.pedometerData.weight*metValue*((double)newday.walkDuration/60.0))/200.0;
            }

            if (distanceRun > 0 && newday.runDuration > 0 && AppUtils.pedometerData.weight > 1) {
                double metValue = distanceRun/newday.runDuration*60*0.209 + 3.5;
                newday.calories += ((double)AppUtils.pedometerData.weight*metValue*((double)newday.runDuration/60.0))/200.0;
            }
        }

        return newday;
    }

    /**
     * Every key is required, and a missing key, a wrong type or a dt not in yyyy-MM-dd form makes
     * the whole result null. dayId is taken as stored, not recomputed from dt.
     */
    public static DayStats fromJson(JSONObject jsonEntry) {
        DayStats newday = new DayStats();

        try {
            newday.walkSteps = jsonEntry.getInt("nwalk");
            newday.runSteps = jsonEntry.getInt("nrun");
            newday.walkDuration = jsonEntry.getInt("nwalkdur");
            newday.runDuration = jsonEntry.getInt("nrundur");
            newday.walkDistance = jsonEntry.getDouble("distanceWalk");
            newday.runDistance = jsonEntry.getDouble("distanceRun");
            newday.calories = jsonEntry.getDouble("calories");

            newday.dayId = jsonEntry.getInt("dayId");
            // The parsed date is midnight of that day in the default time zone.
            newday.date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                    .parse(jsonEntry.getString("dt"));

            newday.target = jsonEntry.getInt("target");
            newday.streak = jsonEntry.getInt("streak");
            newday.goalReached = jsonEntry.getInt("goalReached");
        } catch (Exception ex) {
            newday = null;
        }

        return newday;
    }

    /**
     * Any exception while building makes this return null, and the loops in PedometerData skip
     * such entries.
     */
    public JSONObject toJson() {
        JSONObject jsonEntry = new JSONObject();
        try {
            jsonEntry.put("nwalk", walkSteps);
            jsonEntry.put("nrun", runSteps);
            jsonEntry.put("nwalkdur", walkDuration);
            jsonEntry.put("nrundur", runDuration);
            jsonEntry.put("dayId", dayId);
            jsonEntry.put("dt", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
            jsonEntry.put("distanceWalk", walkDistance);
            jsonEntry.put("distanceRun", runDistance);
            jsonEntry.put("calories", calories);

            jsonEntry.put("target", target);
            jsonEntry.put("streak", streak);
            jsonEntry.put("goalReached", goalReached);
        } catch (Exception ex) {
            jsonEntry = null;
        }
        return jsonEntry;
    }

    /**
     * Adds counts only; date, dayId and target stay as they are.
     */
    public void accumulate(DayStats other) {
        walkSteps += other.walkSteps;
        runSteps += other.runSteps;

        walkDuration += other.walkDuration;
        runDuration += other.runDuration;

        walkDistance += other.walkDistance;
        runDistance += other.runDistance;
        calories += other.calories;

        int wasGoalReached = goalReached;

        // The goal is judged on the combined totals, and reaching the target exactly counts.
        if (target <= walkSteps+runSteps) {
            goalReached = 1;
        } else {
            goalReached = 0;
        }

        // The streak grows only on a change from 0 to 1. For example, with target 5000, 4800 steps
        // plus 300 gives 5100, the flag flips and the streak rises by one; a later 200 leaves it
        // alone.
        if (goalReached == 1 && wasGoalReached == 0) {
            streak += 1;
        }
    }

    /**
     * Copies every field except date and dayId, so this object keeps its own day.
     */
    public void copyFrom(DayStats other) {
        walkSteps = other.walkSteps;
        runSteps = other.runSteps;
        walkDuration = other.walkDuration;
        runDuration = other.runDuration;
        walkDistance = other.walkDistance;
        runDistance = other.runDistance;
        calories = other.calories;
        goalReached = other.goalReached;
        streak = other.streak;
        target = other.target;
    }
}
