/*
 * Stores per-day pedometer statistics in one SQLite table keyed by day number, with each row
 * holding a day's stats as JSON text. getInstance hands out a single process-wide helper.
 * loadRecords reads recent days back in ascending order, saveRecords replaces rows day by day, and
 * clearRecords empties the table. A row that fails to parse or save is skipped on its own rather
 * than ending the batch.
 */
package io.renlatra.tag.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import io.renlatra.tag.model.pedometer.DayStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PedoDbHelper extends SQLiteOpenHelper
{
    private static PedoDbHelper instance = null;

    private PedoDbHelper(Context context)
    {
        super(context, "yoky.pedo1", null, 1);
    }

    public static PedoDbHelper getInstance(Context context)
    {
        // The helper is created lazily on the first call and kept in a static field. It holds the
        // application context, so an Activity passed in is not retained.
        if (instance == null)
        {
            instance = new PedoDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns DayStats for the recent days, ordered by ascending day id, or an empty list when
     * anything fails. It never returns null.
     */
    public ArrayList<DayStats> loadRecords()
    {
        ArrayList<DayStats> records;
        try
        {
            records = new ArrayList<DayStats>();
            SQLiteDatabase db = this.getReadableDatabase();
            // Current day number in local time; only the last 12 days are loaded
            int day = (int) Math.floor((new Date().getTime() + TimeZone.getDefault().getOffset(new Date().getTime()))/DateUtils.DAY_IN_MILLIS);
            // The filter keeps only ids strictly greater than day - 12. With day = 20000 it
            // returns rows 19989 through 20000, plus any later ids, in ascending order.
            Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "SELECT data,id FROM pedoData WHERE id>%d ORDER BY id ASC", day - 12), null);
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    // A row whose JSON does not parse, or for which DayStats.fromJson returns
                    // null, is dropped without stopping the loop.
                    try
                    {
                        JSONObject jsonObject = new JSONObject(cursor.getString(0));
                        DayStats dayStats = DayStats.fromJson(jsonObject);
                        if (dayStats != null)
                        {
                            records.add(dayStats);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            cursor.close();
        }
        catch (Exception e)
        {
            records = new ArrayList<DayStats>();
        }
        return records;
    }

    /**
     * Each record is written independently. If one record throws, the loop goes on to the next, so
     * a batch can end up partly saved.
     */
    public void saveRecords(ArrayList<DayStats> records)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        for (int i=0;i<records.size();i++)
        {
            try
            {
                DayStats dayStats = records.get(i);
                int day = dayStats.dayId;
                // Deleting the day's row before inserting turns the save into an upsert: a second
                // save for the same dayId replaces the earlier JSON instead of colliding with the
                // primary key.
                db.execSQL(String.format(Locale.ENGLISH, "DELETE FROM pedoData WHERE id=%d", day ));
                JSONObject jsonObject = dayStats.toJson();
                // Single quotes inside the JSON are doubled so the whole text stays one SQL string
                // literal.
                db.execSQL(String.format(Locale.ENGLISH, "INSERT INTO pedoData (id,data) VALUES (%d,%s)", day, "'" + jsonObject.toString().replaceAll("'", "''") + "'" ));
            }
            catch (Exception e)
            {
            }
        }
    }
    public void clearRecords()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE FROM pedoData");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // id holds the day number that loadRecords filters on and saveRecords writes from dayId,
        // and data holds the output of DayStats.toJson.
        db.execSQL("CREATE TABLE pedoData (id BIGINT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
