/*
 * Keeps pedometer settings and the per-day statistics list, and moves them between the local
 * database, shared preferences, JSON and an online upload. load either returns the shared instance
 * or builds a new one from database records, adds empty entries for yesterday and today, then
 * applies settings stored under the pedometer preference key. addDay is the insertion point for
 * new days: it keeps the list ascending by dayId and derives each new day's target and streak from
 * its neighbour, and dayFor relies on it. save writes settings and days on a background thread and
 * may also upload them, at most once per 24 hours.
 */
package io.renlatra.tag.model.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.JsonPostTask;
import io.renlatra.tag.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds pedometer settings and the day list, which is kept oldest to newest by dayId. addDay
 * inserts each day in that order.
 */
public class PedometerData {
    /**
     * Scanned from the end, so lookups of recent days stop early.
     */
    public ArrayList<DayStats> dayList;
    /**
     * Nonzero lets addDay adjust each new day's target from the day before it; 0 copies the
     * previous target.
     */
    public int autoTarget;
    public int height;
    /**
     * DayStats.newDay reads this through the shared instance and estimates calories only when it
     * is above 1.
     */
    public int weight;
    public Date reminderStart;
    public Date reminderEnd;

    public PedometerData() {
        dayList = new ArrayList<>();
        autoTarget = 1;
        height = 0;
        weight = 0;

        // Calendar months are zero-based, so 1 is February; the chosen hours are 08:00 and 18:00.
        // The millisecond field is not reset, so it keeps the current clock's value.
        Calendar cal = Calendar.getInstance();
        cal.set(2001, 1, 1, 8, 0, 0);
        reminderStart = cal.getTime();
        cal.set(2001, 1, 1, 18, 0, 0);
        reminderEnd = cal.getTime();
    }

    /**
     * When AppUtils.pedometerData is set it is returned as is, and the stored settings are not read.
     */
    public static PedometerData load(SharedPreferences sp) {
        PedometerData pd = null;

        if (AppUtils.pedometerData == null) {
            pd = new PedometerData();

            pd.dayList = AppUtils.pedoDb.loadRecords();

            // Uses the same local-time formula as DayStats.newDay, so these numbers compare
            // directly with stored dayIds.
            int today = (int)Math.floor(
                    (new Date().getTime() + TimeZone.getDefault().getOffset(new Date().getTime())) / DateUtils.DAY_IN_MILLIS
            );
            int yesterday = today-1;

            // Days already present are marked with 0
            for (int i=pd.dayList.size()-1; i>=0; i--) {
                DayStats ds = pd.dayList.get(i);

                if (ds.dayId == today) today = 0;
                if (ds.dayId == yesterday) yesterday = 0;
                // Stops once both are found or once the scan passes days older than yesterday.
                // After yesterday is zeroed the second test no longer fires, so the scan runs on
                // until today is found or the list ends. Example: today 100 and ids [97, 99] zero
                // yesterday and leave today at 100, so only today's entry is appended.
                if ((today == 0 && yesterday == 0) || ds.dayId < yesterday) {
                    break;
                }
            }

            // Yesterday is appended before today to keep ascending order. Each addDay derives
            // target and streak from the entry before the new day.
            if (yesterday != 0) {
                pd.addDay(DayStats.newDay(0, 0, 0, 0, new Date(new Date().getTime()-DateUtils.DAY_IN_MILLIS), 0, 0));
            }

            if (today != 0) {
                pd.addDay(DayStats.newDay(0, 0, 0, 0, new Date(), 0, 0));
            }

            // Settings are optional; with no stored string the constructor defaults remain.
            String userPedoData = sp.getString("pedometer", null);

            if (userPedoData != null && userPedoData.length() >= 1) {
                // A parse failure stops reading at that point: fields set before it keep their new
                // values and the rest keep their defaults.
                try {
                    JSONObject pedoSettingsData = new JSONObject(userPedoData);

                    if (pedoSettingsData.has("height")) {
                        pd.height = pedoSettingsData.getInt("height");
                    }

                    if (pedoSettingsData.has("weight")) {
                        pd.weight = pedoSettingsData.getInt("weight");
                    }

                    if (pedoSettingsData.has("autoTarget")) {
                        pd.autoTarget = pedoSettingsData.getInt("autoTarget");
                    }

                    // Once settings exist, a missing note key clears the reminder to null instead
                    // of keeping the default time.
                    if (pedoSettingsData.has("note1")) {
                        pd.reminderStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .parse(pedoSettingsData.getString("note1"));
                    } else {
                        pd.reminderStart = null;
                    }

                    if (pedoSettingsData.has("note2")) {
                        pd.reminderEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .parse(pedoSettingsData.getString("note2"));
                    } else {
                        pd.reminderEnd = null;
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            // The shared instance is returned without re-reading records or adding missing days.
            pd = AppUtils.pedometerData;
        }

        return pd;
    }

    /**
     * A missing autoTarget, height or weight, or a bad reminder string, yields null. Reminders
     * absent from the JSON keep the constructor defaults, unlike load.
     */
    public static PedometerData fromJson(JSONObject jsonData) {
        PedometerData nd = new PedometerData();

        try {
            nd.autoTarget = jsonData.getInt("autoTarget");
            nd.height = jsonData.getInt("height");
            nd.weight = jsonData.getInt("weight");

            if (jsonData.has("note1")) {
                nd.reminderStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .parse(jsonData.getString("note1"));
            }

            if (jsonData.has("note2")) {
                nd.reminderEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .parse(jsonData.getString("note2"));
            }

            // Without pedoEntries the list stays empty, as the constructor left it.
            if (jsonData.has("pedoEntries")) {
                JSONArray jsonEntryList = jsonData.getJSONArray("pedoEntries");
                nd.dayList = new ArrayList<>();
                // Walking the array backwards turns the newest-first order written by toJson into
                // the ascending order the list needs; entries that fail to parse are dropped.
                for (int i=jsonEntryList.length()-1; i>=0; i--) {
                    JSONObject jsonEntry = jsonEntryList.getJSONObject(i);
                    DayStats de = DayStats.fromJson(jsonEntry);

                    // Entries are appended directly, not through addDay, so their stored target
                    // and streak are kept.
                    if (de != null) nd.dayList.add(de);
                }
            }
        } catch (Exception ex) {
            nd = null;
        }

        return nd;
    }

    /**
     * date must be non-null. A day not yet in the list is created empty and inserted through
     * addDay, so it gets a derived target and streak.
     */
    public DayStats dayFor(Date date) {
        DayStats day = null;

        // A date at any time of a day maps to the same number, so it finds that day's entry.
        int dayId = (int)Math.floor(
                (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / DateUtils.DAY_IN_MILLIS
        );

        for (int i=dayList.size()-1; i>=0; i--) {
            if (dayList.get(i).dayId == dayId) {
                day = dayList.get(i);
                break;
            }
        }

        // addDay cannot meet a duplicate here, because the scan above already checked every entry.
        if (day == null) {
            day = DayStats.newDay(0, 0, 0, 0, date, 0, 0);
            addDay(day);
        }

        return day;
    }

    /**
     * Builds the transfer form with the settings and only the five newest days, newest first;
     * fromJson reverses them back.
     */
    public JSONObject toJson() {
        JSONObject jsonData = null;

        try {
            jsonData = new JSONObject();

            jsonData.put("autoTarget", autoTarget);
            jsonData.put("height", height);
            jsonData.put("weight", weight);

            if (reminderStart != null) {
                jsonData.put("note1", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(reminderStart));
            }
            if (reminderEnd != null) {
                jsonData.put("note2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(reminderEnd));
            }

            JSONArray jsonEntryList = new JSONArray();
            // Example: with 8 days the loop covers indexes 7 down to 3; with 3 days it covers 2
            // down to 0.
            for (int i=dayList.size()-1; i>=Math.max(dayList.size()-5, 0); i--) {
                JSONObject jsonEntry = dayList.get(i).toJson();
                if (jsonEntry != null) jsonEntryList.put(jsonEntry);
            }
            jsonData.put("pedoEntries", jsonEntryList);
        } catch (Exception ex) {
            ex.printStackTrace();
            jsonData = null;
        }

        return jsonData;
    }

    /**
     * Returns at once: the work runs on a new thread that reads this object's fields while it
     * runs. When shouldPushOnline is set, every day is also uploaded if the last successful upload
     * is older than 24 hours.
     */
    public void save(final Context context, final boolean shouldPushOnline) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = context.getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();

                    JSONObject pedoSettingsData = new JSONObject();
                    pedoSettingsData.put("autoTarget", autoTarget);
                    pedoSettingsData.put("height", height);
                    pedoSettingsData.put("weight", weight);

                    if (reminderStart != null) {
                        pedoSettingsData.put("note1", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .format(reminderStart));
                    }

                    if (reminderEnd != null) {
                        pedoSettingsData.put("note2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .format(reminderEnd));
                    }

                    spe.putString("pedometer", pedoSettingsData.toString());
                    // commit blocks until the settings are written, on this background thread
                    // rather than the caller's.
                    spe.commit();

                    AppUtils.pedoDb.saveRecords(dayList);

                    if (shouldPushOnline) {
                        // Only a successful upload stores this time, so a failed upload is tried
                        // again on a later save.
                        String lastPedoSaved = sp.getString("lastPedoSaveTime", null);
                        Date lastPedoSaveTime = null;

                        // Upload at most once a day
                        if (lastPedoSaved != null && lastPedoSaved.length() > 0) {
                            lastPedoSaveTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                    .parse(lastPedoSaved);

                            // Example: a save 20 hours ago is 72,000,000 ms, below 86,400,000, so
                            // this returns after local storage is already done.
                            if ((new Date().getTime() - lastPedoSaveTime.getTime()) < 1000L*60L*60L*24L) {
                                return;
                            }
                        }

                        // Unlike toJson, the upload carries every day, oldest first.
                        JSONArray jsonEntryList = new JSONArray();
                        for (int i=0; i<dayList.size(); i++) {
                            JSONObject jsonEntry = dayList.get(i).toJson();
                            if (jsonEntry != null) jsonEntryList.put(jsonEntry);
                        }
                        pedoSettingsData.put("pedoEntries", jsonEntryList);

                        // The settings object is reused, so the request body is the settings plus
                        // the entries plus this function name.
                        pedoSettingsData.put("fun", "savePedoData");

                        new JsonPostTask().execute(pedoSettingsData, context, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                // A null result leaves the last upload time unchanged.
                                if (result != null) {
                                    SharedPreferences sp = context.getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor spe = sp.edit();
                                    spe.putString("lastPedoSaveTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                            .format(new Date()));
                                    spe.commit();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Any failure, including a bad stored timestamp, ends the thread's work after
                    // printing, and steps done before it stay done.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A day whose dayId is already present is ignored and the existing entry kept. The new day's
     * target and streak come from the entry before it, whose own values were set when it was
     * added.
     */
    public void addDay(DayStats day) {
        boolean found = false;
        int i;

        // The scan runs from the newest entry and stops at a duplicate or at the first entry with a
        // smaller dayId, after which the day is inserted, so the list stays in ascending order.
        for (i=dayList.size()-1; i>=0; i--) {
            if (dayList.get(i).dayId == day.dayId) {
                found = true;
                break;
            }
            if (dayList.get(i).dayId < day.dayId) break;
        }

        if (found) return;

        // The first day in an empty list keeps its own target and streak.
        if (dayList.size() < 1) {
            dayList.add(day);
        } else {
            // The day before it, or the oldest day when it comes first.
            DayStats lastday = dayList.get(Math.max(i, 0));

            // A previous day with no steps passes its target on unchanged.
            if (autoTarget != 0 && (lastday.walkSteps+lastday.runSteps) > 0) {
                double multiplier;
                // Beating the target raises it by 3 percent; meeting it exactly or falling short
                // lowers it by 3 percent.
                if (lastday.target < lastday.walkSteps+lastday.runSteps) {
                    multiplier = 1.03;
                } else {
                    multiplier = 0.97;
                }

                // Clamps to 4000 to 10000 and rounds to the nearest 50. Example: 5000 beaten gives
                // 5150; 9900 beaten gives 10197, clamped to 10000; 5000 missed gives 4850.
                day.target = Math.round(Math.min(Math.max((float) (multiplier * lastday.target), 4000.0f), 10000.0f) / 50.0f) * 50;
            } else {
                day.target = lastday.target;
            }

            // A positive streak carries over from the previous day, then grows by one if this day
            // already meets its target.
            if (lastday.streak > 0) {
                day.streak = lastday.streak;
            }
            if (day.target <= day.walkSteps+day.runSteps) {
                day.goalReached = 1;
            }
            if (day.goalReached == 1) {
                day.streak += 1;
            }

            // i is the index of the first older entry, or -1 when all are newer, so i+1 is the
            // insertion point.
            dayList.add(i+1, day);
        }
    }
}
