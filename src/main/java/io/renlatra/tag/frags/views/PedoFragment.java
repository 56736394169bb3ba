/*
 * Shows one device's pedometer screen: a switch between the default mode (0) and pedometer mode
 * (2), a chart of the selected day with six earlier days, intensity and a timeline, and a settings
 * panel for target, two reminders, height and weight. onCreateView picks the device from
 * AppUtils.account by page index, and onActivityCreated then creates the Handler, reads the screen
 * size and wires the mode tabs, so that order matters. Entering mode 2 sends the mode through Main
 * and calls loadData, which reads AppUtils.pedometerData on a worker thread and posts drawing back
 * through the handler. Settings edits change pedometerData and todayRecord in place and set
 * changed; closing the panel sends todayRecord and reloads.
 */
package io.renlatra.tag.frags.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model.pedometer.DayStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Views and state live in package-private fields that loadData and initSettingsViews fill on first
 * use, so most of them stay null until the matching panel has been shown once.
 */
public class PedoFragment extends Fragment {

    //main views
    TextView autoTargetText, targetText, note1Text, time1Text, note2Text, time2Text, weightText, heightText;
    /**
     * The six days before today, one per small target view; each loadData replaces the list as a
     * whole, and targetClickListener reorders it in place.
     */
    ArrayList<DayStats> recentDays;
    /**
     * selectedDay is the day drawn in the main target, reset to today on every load; todayRecord
     * is today's record edited by the settings rows and sent when settings close.
     */
    DayStats selectedDay,todayRecord;
    LinearLayout pedoContainer, settingsContainer;
    /**
     * Six small target views in layout order ptl1 to ptl6; the view at index i always shows
     * recentDays.get(i).
     */
    ArrayList<PedoTargetView> targetViews;
    PedoTargetView mainTarget;
    PedoIntensityView intensityView;
    PedoTimeView timeView;

    //vars
    Handler handler;
    /**
     * Device for this page, looked up by page index; it stays null for an index past the account's
     * tag list, and then no mode button is bound.
     */
    public TagDevice tag;
    /**
     * Screen size copied from Main in onActivityCreated; width sizes the mode indicator and is
     * passed to every chart view's setData.
     */
    float width, screenHeight;
    int pageIndex;
    View indicator;

    /**
     * The index travels in the arguments bundle, which onCreateView reads to find the device for
     * this page.
     */
    public static final PedoFragment newInstance(int index){
        PedoFragment newFragment = new PedoFragment();
        Bundle args = new Bundle(1);
        args.putInt("index", index);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Binds the default tab, the pedometer tab and the start button. It calls getView() and posts
     * to handler, so it must run after both exist, as it does from onActivityCreated.
     */
    private void initModeButtons(){
        if(tag!=null){
            //mode indicator
            indicator = getView().findViewById(R.id.top_indicator);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            // The indicator spans half the width, one slot per mode, and each tab animation slides
            // it by exactly width / 2.
            lp.width = (int) (width/2);

            getView().findViewById(R.id.topDefault).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab of the mode already active does nothing, because the mode is
                    // checked before anything is sent or animated.
                    if(tag.mode!=0) {
                        tag.mode = 0;
                        //hide pedo views
                        getView().findViewById(R.id.pedoscrollcon).setVisibility(View.GONE);
                        //send the new config
                        ((Main) getActivity()).sendTagMode(tag);
                        //animate indicator
                        ObjectAnimator indAnim = ObjectAnimator.ofFloat(indicator, "translationX", width / 2, 0);
                        // The pedometer panel fades out while the indicator slides back to 0, both
                        // over the shared 400 ms.
                        ObjectAnimator containerAnim = ObjectAnimator.ofFloat(getView().findViewById(R.id.modeview2), "alpha", 1f, 0f);
                        AnimatorSet set = new AnimatorSet();
                        set.setDuration(400);
                        set.play(indAnim).with(containerAnim);
                        set.start();

                        // Once the 400 ms fade is over, the default panel is shown and faded in
                        // over 200 ms and the pedometer panel is removed; the try block drops the
                        // work if the view is gone by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinearLayout lay = (LinearLayout) getView().findViewById(R.id.modeview0);
                                    lay.setVisibility(View.VISIBLE);
                                    ObjectAnimator.ofFloat(lay, "alpha", 0f, 1f).setDuration(200).start();
                                    getView().findViewById(R.id.modeview2).setVisibility(View.GONE);
                                } catch (Exception e) {
                                }
                            }
                        }, 400);
                    }
                }
            });

            // The top tab and the start button share one listener, so both enter pedometer mode
            // the same way.
            getView().findViewById(R.id.topPedo).setOnClickListener(modeClickListener); 
            getView().findViewById(R.id.startpedo).setOnClickListener(modeClickListener);

            //in case the mode is already set
            if(tag.mode == 2){
                // Resetting the mode to 0 first lets modeClickListener pass its mode != 2 check,
                // so a device already in mode 2 goes through the full switch: mode sent again,
                // data loaded, panels swapped.
                tag.mode = 0;
                getView().findViewById(R.id.topPedo).callOnClick();
            }
        }
    }

    /**
     * Enters pedometer mode, the mirror of the default tab: the indicator slides from 0 to width /
     * 2 and the default panel fades out. Here the mode is also sent and loadData is started before
     * the animation.
     */
    View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The guard makes a second tap in mode 2 a no-op, so neither the mode nor a data load
            // is repeated.
            if(tag.mode!=2) {
                 tag.mode = 2;

                //show pedo views
                getView().findViewById(R.id.pedoscrollcon).setVisibility(View.VISIBLE);

                //send the new config
                ((Main) getActivity()).sendTagMode(tag);

                //load the content
                loadData();

                //animate indicator
                ObjectAnimator indAnim = ObjectAnimator.ofFloat(indicator, "translationX", 0, width / 2);
                ObjectAnimator containerAnim = ObjectAnimator.ofFloat(getView().findViewById(R.id.modeview0), "alpha", 1f, 0f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(400);
                set.play(indAnim).with(containerAnim);
                set.start();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LinearLayout lay = (LinearLayout) getView().findViewById(R.id.modeview2);
                            lay.setVisibility(View.VISIBLE);
                            ObjectAnimator.ofFloat(lay, "alpha", 0f, 1f).setDuration(200).start();
                            getView().findViewById(R.id.modeview0).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                }, 400);
            }
        }
    };

    //data
    boolean initialized = false, settingsLoaded = false;

    /**
     * Binds the pedometer views when needed, then loads today and the six previous days off the
     * main thread and draws them. It runs on entering mode 2 and after closing settings with
     * changes.
     */
    private void loadData(){
        // Local day number: epoch milliseconds plus the zone offset, divided by 86,400,000 ms. At
        // a +2 h offset, a moment at 23:00 UTC counts in the next local day, since 7,200,000 ms
        // are added before dividing.
        int today = (int) Math.floor((new Date().getTime()+ TimeZone.getDefault().getOffset(new Date().getTime())) / (24 * 60 * 60 * 1000)); //number of the current local day
        // A shown day that is no longer today clears initialized, so the views are bound again and
        // the load starts fresh after midnight.
        if(initialized && selectedDay != null && selectedDay.dayId!=today ) initialized = false;

        if(!initialized){
            mainTarget = (PedoTargetView)getView().findViewById(R.id.mainPTL);
            // Six ids for the six earlier days loaded below; showRecentDays relies on both lists
            // having the same positions.
            int[] targetIds = new int[]{R.id.ptl1,R.id.ptl2,R.id.ptl3,R.id.ptl4,R.id.ptl5,R.id.ptl6};
            targetViews = new ArrayList<>();
            for (int i = 0; i<targetIds.length; i++) {
                PedoTargetView target = (PedoTargetView)getView().findViewById(targetIds[i]);
                targetViews.add(target);
                target.setOnClickListener(targetClickListener);
            }
            intensityView = (PedoIntensityView) getView().findViewById(R.id.pil);
            timeView = (PedoTimeView) getView().findViewById(R.id.ptl);
            pedoContainer = (LinearLayout)getView().findViewById(R.id.pedoCon);
            settingsContainer = (LinearLayout)getView().findViewById(R.id.pedoSettingsCon);
            initialized = true;

            //setup opening and closing settings views
            getView().findViewById(R.id.pedSettingBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSettings();
                }
            });
            getView().findViewById(R.id.closepedo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSettings();
                }
            });
        }

        // The settings panel is hidden on every call, including the reload that closeSettings
        // starts.
        settingsContainer.setVisibility(View.GONE);
        // Without the shared pedometer data nothing is fetched and the panel is not faded in.
        if(AppUtils.pedometerData !=null){
            // The panel fade starts before any data arrives; the charts are filled later by
            // showTodayTarget.
            ObjectAnimator.ofFloat(pedoContainer, "alpha", 0f, 1f).setDuration(400).start();
            //get day data on background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each call starts a new thread; every UI change from here goes through
                    // handler, which was created on the main thread. Any exception ends the load
                    // silently, and then nothing is drawn.
                    try{
                        //get days
                        selectedDay = AppUtils.pedometerData.dayFor(new Date());
                        // Filled apart and then put in place, so a display still pending from an
                        // earlier load never reads a half-filled list.
                        ArrayList<DayStats> days = new ArrayList<>();
                        // total adds walk and run steps over the six earlier days only, not today;
                        // a total of 0 is what triggers the first-use prompt below.
                        int total = 0;
                        // i from 1 to 6 steps back one whole day of 86,400,000 ms each; i = 6
                        // subtracts 518,400,000 ms, which still fits in an int.
                        for (int i = 1; i<7; i++) {
                            Date date = new Date(new Date().getTime() - i * 24 * 60 * 60 * 1000);
                            days.add(AppUtils.pedometerData.dayFor(date));
                            total += AppUtils.pedometerData.dayFor(date).walkSteps + AppUtils.pedometerData.dayFor(date).runSteps;
                        }
                        recentDays = days;

                        //show today on ui
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTodayTarget();
                            }
                        });

                        //if no steps in the last days, offer to open the settings once
                        SharedPreferences prefs = getActivity().getSharedPreferences("io.renlatra.tag.sferp",Context.MODE_PRIVATE);
                        // The stored text is only tested for null: any saved value means the
                        // prompt was already scheduled once.
                        String showedPedoMsg = prefs.getString("showedPedoMsg",null);
                        if(total==0 && showedPedoMsg==null){
                            // The prompt opens 500 ms later on the main thread; a failure there,
                            // such as a detached activity, is swallowed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // The callback is stored in AppUtils.onPositive before
                                        // the dialog opens. When called, it posts openSettings
                                        // back to the main thread.
                                        AppUtils.onPositive = new Callable() {
                                            @Override
                                            public JSONObject call() {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try{
                                                            openSettings();
                                                        }catch (Exception e){
                                                        }
                                                    }
                                                });
                                                return null;
                                            }
                                        };
                                        ((Main)getActivity()).showDialogTwoButtons(R.string.pedosettings, R.string.pedoinitmsg, R.string.settings, R.string.cancel);
                                    }catch(Exception e){}
                                }
                            }, 500);

                            // The flag is written right after scheduling, whether or not the
                            // dialog appears or is accepted, so the prompt is offered at most once
                            // per preference store.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("showedPedoMsg", "yes");
                            editor.commit();
                        }
                    }catch (Exception e){};
                }
            }).start();
        }
    }

    /**
     * Swaps a tapped small day with the main one: the tapped day leaves recentDays, the old
     * selectedDay takes its slot, then the list is re-sorted and everything redrawn.
     */
    View.OnClickListener targetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DayStats day = ((PedoTargetView)v).stats;
            // Matching is by dayId. Tapping the slot of day 3 while today is selected puts today
            // into that slot, sorting moves it to the front, and day 3 becomes the main target.
            for(int i = 0; i<recentDays.size(); i++){
                if(recentDays.get(i).dayId == day.dayId){
                    recentDays.remove(i);
                    recentDays.add(i, selectedDay);
                    break;
                }
            }
            selectedDay = day;
            // DateComparator puts later dates first, so the small views keep newest-to-oldest
            // order after every swap.
            Collections.sort(recentDays, new DateComparator());
            showTodayTarget();
        }
    };

    /**
     * Draws the main target at once and hides the other charts, then brings them in 2 seconds
     * later through showRecentDays. Exceptions, such as views not yet bound, are swallowed here
     * and in the delayed step.
     */
    private void showTodayTarget(){
        try{
            mainTarget.setData(selectedDay, true, width);
            intensityView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            for(int i = 0; i<targetViews.size(); i++){
                targetViews.get(i).setVisibility(View.GONE);
            }

            //show recent
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        showRecentDays();
                    }catch (Exception e){}
                }
            }, 2000);
        }catch (Exception e){}
    }

    /**
     * Fills one small view per recent day by index, so recentDays must never hold more entries
     * than the six target views.
     */
    private void showRecentDays(){
        for(int i = 0; i<recentDays.size(); i++){
            targetViews.get(i).setVisibility(View.VISIBLE);
            targetViews.get(i).setData(recentDays.get(i), false, width);
        }
        showIntensity();
        showTimeline();
    }

    /**
     * Intensity is drawn for the stats held by the main target view, which showTodayTarget has
     * just set to selectedDay.
     */
    private void showIntensity(){
        intensityView.setVisibility(View.VISIBLE);
        intensityView.setData(mainTarget.stats, width);
    }

    /**
     * The timeline gets seven days: the selected day first, then the recent days in their current
     * order.
     */
    private void showTimeline(){
        timeView.setVisibility(View.VISIBLE);
        ArrayList<DayStats> list = new ArrayList<>();
        list.add(selectedDay);
        for (int i = 0; i<recentDays.size(); i++) {
            list.add(recentDays.get(i));
        }
        timeView.setData(list, width);
    }

    boolean settingsOpen = false;

    /**
     * Builds the settings rows on first open, then cross-fades from the charts to the settings
     * over 500 ms.
     */
    private void openSettings(){
        initSettingsViews();
        settingsOpen = true;
        ObjectAnimator hideAnim= ObjectAnimator.ofFloat(pedoContainer,"alpha", 1f,0f);
        settingsContainer.setVisibility(View.VISIBLE);
        ObjectAnimator showAnim= ObjectAnimator.ofFloat(settingsContainer,"alpha", 0f,1f);

        AnimatorSet anim = new AnimatorSet().setDuration(500);
        anim.play(hideAnim).with(showAnim);
        anim.start();
        // After the fade, the chart panel leaves the layout and gets its alpha back to 1;
        // closeSettings fades it in from 0 either way.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    pedoContainer.setVisibility(View.GONE);
                    pedoContainer.setAlpha(1f);
                }catch(Exception e){}
            }
        }, 500);
    }

    /**
     * The body runs once per fragment instance, guarded by settingsLoaded. Each row takes its
     * label from pedometerData and gets a click handler that edits pedometerData or todayRecord
     * and sets changed.
     */
    private void initSettingsViews(){
        if(!settingsLoaded){
            settingsLoaded = true;

            //load today data
            try{
                // A failing lookup is swallowed and leaves todayRecord as it was; a null record is
                // then created below.
                todayRecord = AppUtils.pedometerData.dayFor(new Date());
            }catch(Exception e){}

            if(todayRecord==null){
                // An empty record for now is added to pedometerData so the target, goal and streak
                // edits have a day to change and send.
                todayRecord = DayStats.newDay(0,0,0,0,new Date(), 0, 0);
                AppUtils.pedometerData.addDay(todayRecord);
            }

            //auto target
            autoTargetText = (TextView) getView().findViewById(R.id.psAutoTarget);
            // autoTarget is an int flag: 0 shows off and any other value shows on.
            autoTargetText.setText(getResources().getString(AppUtils.pedometerData.autoTarget ==0?R.string.off:R.string.on));
            getView().findViewById(R.id.psAutoTargetCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the flag: 1 becomes 0, and any other value becomes 1.
                    AppUtils.pedometerData.autoTarget = AppUtils.pedometerData.autoTarget ==1?0:1;
                    boolean autoTarget = AppUtils.pedometerData.autoTarget ==1 ;
                    autoTargetText.setText(getResources().getString(autoTarget ? R.string.on : R.string.off));
                    // Turning auto on recomputes today's target at once from today's and
                    // yesterday's steps; turning it off keeps the target it already had and only
                    // shows it as a number.
                    if(autoTarget){
                        try{
                            DayStats yesterday = AppUtils.pedometerData.dayFor(new Date(new Date().getTime() - 1000 * 24 * 60 * 60));
                            // Today already above its target: the new target is today's steps plus
                            // 3 %, rounded to the nearest 50 and capped at 10,000. With 5,000
                            // steps, 5,150 / 50 = 103, so the target becomes 5,150.
                            if(todayRecord.target<(todayRecord.walkSteps + todayRecord.runSteps)){
                                todayRecord.target = (int) (Math.min((float)Math.round((float) (todayRecord.walkSteps + todayRecord.runSteps) * 1.03f / 50f) * 50, 10000));
                            }else if(yesterday.target<(yesterday.walkSteps + yesterday.runSteps)) {
                                // Otherwise, if yesterday beat its target, the same rule uses
                                // yesterday's steps: 9,900 steps gives 10,197 / 50 = 203.94,
                                // rounded to 204, so 10,200, then capped to 10,000.
                                todayRecord.target = (int) (Math.min((float)Math.round((float) (yesterday.walkSteps + yesterday.runSteps) * 1.03f / 50f) * 50, 10000));
                            }else{
                                // Otherwise yesterday's target drops 3 %, rounded to 50, with a
                                // floor of 4,000: 6,000 gives 5,820 / 50 = 116.4, so 5,800; 4,000
                                // gives 3,880, so 3,900, which is raised back to 4,000.
                                todayRecord.target = (int) (Math.max((float) Math.round((float) yesterday.target * 0.97f / 50f) * 50, 4000));
                            }
                            // Goal and streak follow the new target: reaching it extends
                            // yesterday's streak by one, and otherwise today keeps yesterday's
                            // streak unchanged.
                            if(todayRecord.target <= (todayRecord.walkSteps + todayRecord.runSteps)){
                                todayRecord.goalReached = 1;
                                todayRecord.streak = yesterday.streak + 1;
                            }else{
                                todayRecord.goalReached = 0;
                                todayRecord.streak = yesterday.streak;
                            }
                        }catch(Exception e){}
                        // targetText is assigned a few lines further down, but it is set before
                        // any click on this row can run.
                        targetText.setText(getResources().getString(R.string.auto));
                    }else{
                        targetText.setText(String.valueOf(todayRecord.target));
                    }

                    changed = true;
                }
            });

            //steps Target
            targetText = (TextView) getView().findViewById(R.id.psTarget);
            // Auto mode shows the auto label instead of a number, matching what the auto toggle
            // writes.
            targetText.setText(AppUtils.pedometerData.autoTarget ==1 ? getResources().getString(R.string.auto) :  String.valueOf(todayRecord.target));
            getView().findViewById(R.id.psTargetCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual target can only be entered while auto target is off; taps are
                    // ignored in auto mode.
                    if(AppUtils.pedometerData.autoTarget !=1) {
                        // Every text dialog in this panel shares AppUtils.onPositive, and each row
                        // stores its own callback just before opening its dialog, so the latest
                        // row opened decides what Save does.
                        AppUtils.onPositive = new Callable() {
                            @Override
                            public JSONObject call() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // inputText is read when the callback fires. Text that
                                        // is not a number throws, and the exception is swallowed,
                                        // leaving target, streak and the changed flag untouched.
                                        try {
                                            Integer newTarget = Integer.parseInt(AppUtils.inputText);
                                            todayRecord.target = newTarget;

                                            // Yesterday here is one day before todayRecord.date,
                                            // not one day before the current time.
                                            DayStats yesterday = AppUtils.pedometerData.dayFor(new Date(todayRecord.date.getTime() - 1000 * 24 * 60 * 60));
                                            // Same goal and streak rule as in auto mode: a target
                                            // of 6,000 with 6,200 steps sets goalReached to 1 and
                                            // streak to yesterday's plus one.
                                            if(todayRecord.target <= (todayRecord.walkSteps + todayRecord.runSteps)){
                                                todayRecord.goalReached = 1;
                                                todayRecord.streak = yesterday.streak + 1;
                                            }else{
                                                todayRecord.goalReached = 0;
                                                todayRecord.streak = yesterday.streak;
                                            }

                                            targetText.setText(String.valueOf(newTarget));
                                            changed = true;
                                        }catch(Exception e){}
                                    }
                                });
                                return null;
                            }
                        };
                        ((Main) getActivity()).showDialogWithText(R.string.pedo_target_title, R.string.pedo_target_msg, R.string.save, R.string.cancel, R.string.pedo_target_hint, null, "number");
                    }
                }
            });

            //note 1 toggle and time
            note1Text = (TextView) getView().findViewById(R.id.psNote1);
            // A reminder is on exactly when its Date is non-null; setting it to null turns it off.
            note1Text.setText(getResources().getString(AppUtils.pedometerData.reminderStart !=null ?R.string.on:R.string.off));

            // 12-hour clock with an AM/PM marker, so 18:30 shows as 06:30 PM; the English locale
            // keeps the marker text the same on every device language.
            final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            getView().findViewById(R.id.psNote1Con).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the reminder: on sets a default time and label, off clears
                    // the time and shows the disabled text. Both ways mark the settings as
                    // changed.
                    if(AppUtils.pedometerData.reminderStart !=null){
                        AppUtils.pedometerData.reminderStart = null;
                        note1Text.setText(getResources().getString(R.string.off));
                        time1Text.setText(getResources().getString(R.string.disabled));
                    }else{
                        note1Text.setText(getResources().getString(R.string.on));
                        Calendar calendar = Calendar.getInstance();
                        // Only the hour 6 and minute 30 set here are ever read back, by the label
                        // format and by the time picker.
                        calendar.set(2001,1,1,6,30);
                        AppUtils.pedometerData.reminderStart = calendar.getTime();
                        time1Text.setText(sdf.format(AppUtils.pedometerData.reminderStart));
                    }
                    changed = true;
                }
            });

            time1Text = (TextView) getView().findViewById(R.id.psTime1);
            time1Text.setText(AppUtils.pedometerData.reminderStart ==null?getResources().getString(R.string.disabled):sdf.format(AppUtils.pedometerData.reminderStart));
            // The time row only reacts while the reminder is on, and the picker starts from the
            // stored hour and minute.
            getView().findViewById(R.id.psTime1Con).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.pedometerData.reminderStart !=null){
                        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                // setHours and setMinutes change the Date held by pedometerData
                                // in place, so no reassignment is needed.
                                AppUtils.pedometerData.reminderStart.setHours(hourOfDay);
                                AppUtils.pedometerData.reminderStart.setMinutes(minute);
                                changed = true;
                                time1Text.setText(sdf.format(AppUtils.pedometerData.reminderStart));
                            }
                        },AppUtils.pedometerData.reminderStart.getHours(),AppUtils.pedometerData.reminderStart.getMinutes(),false).show(getActivity().getFragmentManager(),"timePicker");
                    }
                }
            });

            //note 2 toggle and time
            note2Text = (TextView) getView().findViewById(R.id.psNote2);
            note2Text.setText(getResources().getString(AppUtils.pedometerData.reminderEnd !=null ?R.string.on:R.string.off));
            // The second reminder works like the first, with a default time of 18:30 instead of
            // 6:30.
            getView().findViewById(R.id.psNote2Con).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.pedometerData.reminderEnd !=null){
                        AppUtils.pedometerData.reminderEnd = null;
                        note2Text.setText(getResources().getString(R.string.off));
                        time2Text.setText(getResources().getString(R.string.disabled));
                    }else{
                        note2Text.setText(getResources().getString(R.string.on));
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(2001,1,1,18,30);
                        AppUtils.pedometerData.reminderEnd = calendar.getTime();
                        time2Text.setText(sdf.format(AppUtils.pedometerData.reminderEnd));
                    }
                    changed = true;
                }
            });

            time2Text = (TextView) getView().findViewById(R.id.psTime2);
            time2Text.setText(AppUtils.pedometerData.reminderEnd ==null?getResources().getString(R.string.disabled):sdf.format(AppUtils.pedometerData.reminderEnd));
            getView().findViewById(R.id.psTime2Con).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.pedometerData.reminderEnd !=null){
                        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                AppUtils.pedometerData.reminderEnd.setHours(hourOfDay);
                                AppUtils.pedometerData.reminderEnd.setMinutes(minute);
                                changed = true;
                                time2Text.setText(sdf.format(AppUtils.pedometerData.reminderEnd));
                            }
                        },AppUtils.pedometerData.reminderEnd.getHours(),AppUtils.pedometerData.reminderEnd.getMinutes(),false).show(getActivity().getFragmentManager(),"timePicker");
                    }
                }
            });

            //height
            heightText = (TextView)getView().findViewById(R.id.psHeight);
            // A stored height of 1 or less shows NA, so 0 reads as not set; the weight row below
            // uses the same rule.
            heightText.setText(AppUtils.pedometerData.height >1?String.valueOf(AppUtils.pedometerData.height):"NA");
            getView().findViewById(R.id.psHeightCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onPositive = new Callable() {
                        @Override
                        public JSONObject call() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Empty or non-numeric input throws, and the catch shows
                                        // the same error as an out-of-range value, so nothing is
                                        // stored either way.
                                        Integer height = Integer.parseInt(AppUtils.inputText);

                                        // Only heights from 80 to 250 are stored, update the label
                                        // and mark settings as changed; anything else shows the
                                        // error dialog.
                                        if(height<80 || height>250) {
                                            showHeightError();
                                        } else {
                                            AppUtils.pedometerData.height = height;
                                            heightText.setText(String.valueOf(height));
                                            changed = true;
                                        }
                                    }catch(Exception e){
                                        showHeightError();
                                    }
                                }
                            });
                            return null;
                        }
                    };
                    ((Main) getActivity()).showDialogWithText(R.string.pedo_height_title, R.string.pedo_height_msg, R.string.save, R.string.cancel, R.string.pedo_height_hint, null, "number");
                }
            });

            //weight
            weightText = (TextView)getView().findViewById(R.id.psWeight);
            weightText.setText(AppUtils.pedometerData.weight >1?String.valueOf(AppUtils.pedometerData.weight):"NA");
            getView().findViewById(R.id.psWeightCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onPositive = new Callable() {
                        @Override
                        public JSONObject call() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Input 29 or 251 shows the weight error and leaves the
                                        // stored value alone; 30 is stored, shown and sets
                                        // changed.
                                        Integer weight = Integer.parseInt(AppUtils.inputText);

                                        // Only weights from 30 to 250 are stored, update the label
                                        // and mark settings as changed.
                                        if(weight<30 || weight>250) {
                                            showWeightError();
                                        } else {
                                            AppUtils.pedometerData.weight = weight;
                                            weightText.setText(String.valueOf(weight));
                                            changed = true;
                                        }
                                    }catch(Exception e){
                                        showWeightError();
                                    }
                                }
                            });
                            return null;
                        }
                    };
                    ((Main) getActivity()).showDialogWithText(R.string.pedo_weight_title, R.string.pedo_weight_msg, R.string.save, R.string.cancel, R.string.pedo_weight_hint, null, "number");
                }
            });
        }
    }

    /**
     * Shows an error dialog with only an OK label given; it does not replace AppUtils.onPositive.
     */
    private void showHeightError(){
        ((Main)getActivity()).showDialogTwoButtons(R.string.height_err_tit, R.string.height_err_msg, R.string.ok, null);
    }

    private void showWeightError(){
        ((Main)getActivity()).showDialogTwoButtons(R.string.weight_err_tit, R.string.weight_err_msg, R.string.ok, null);
    }

    /**
     * Set by any settings edit that stored a value; closeSettings reads and clears it.
     */
    boolean changed = false;
    /**
     * Cross-fades back to the charts over 500 ms and removes the settings panel afterward. Only
     * when something changed does it send todayRecord to Main and run loadData again.
     */
    private void closeSettings(){
        settingsOpen = false;
        pedoContainer.setVisibility(View.VISIBLE);
        ObjectAnimator showAnim= ObjectAnimator.ofFloat(pedoContainer,"alpha", 0f,1f);
        ObjectAnimator hideAnim= ObjectAnimator.ofFloat(settingsContainer,"alpha", 1f,0f);
        AnimatorSet aniset = new AnimatorSet().setDuration(500);
        aniset.play(showAnim).with(hideAnim);
        aniset.start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    settingsContainer.setVisibility(View.GONE);
                }catch(Exception e){}
            }
        }, 500);
        // changed is cleared before sending, so closing again without new edits sends nothing.
        if(changed){
            changed = false;
            ((Main)getActivity()).sendPedometerSettings(todayRecord);
            // loadData keeps the bound views unless the day changed, and draws the reloaded days
            // again.
            loadData();
        }
    }

    /**
     * Runs after onCreateView, so tag and the view already exist here. The handler created below
     * belongs to the main thread, and every delayed or posted UI step in this class runs through
     * it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fragment that is no longer added skips setup, leaving handler null and the tabs
        // unbound.
        if(isAdded()){
            handler = new Handler();
            width = ((Main)getActivity()).screenWidth;
            screenHeight = ((Main)getActivity()).screenHeight;
            initModeButtons();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.s_mode, container, false);
        // The index comes from newInstance; a fragment created without arguments fails here.
        pageIndex  = getArguments().getInt("index");
        // An out-of-range index leaves tag null, and initModeButtons then binds nothing.
        if(AppUtils.account!=null && AppUtils.account.tags!=null && pageIndex<AppUtils.account.tags.size()) {
            tag = AppUtils.account.tags.get(pageIndex);
        }
        return rootView;
    }

    /**
     * Orders DayStats by date, later first: compareByDate returns 1 when a is earlier and -1
     * otherwise, so a sort leaves the newest day at index 0.
     */
    public static class DateComparator implements Comparator {
        public int compareByDate(DayStats a, DayStats b) {
            int compare = 1;
            // A day or date that is null throws inside the try, and compare keeps its starting
            // value 1.
            try{
                if(a.date.getTime() < b.date.getTime()) {
                    compare = 1;
                }else{
                    compare = -1;
                }
            }catch(Exception e){
            }
            return compare;
        }
        @Override
        public int compare(Object p1, Object p2) {
            return compareByDate(((DayStats)p1), ((DayStats)p2));
        }
    }
}
