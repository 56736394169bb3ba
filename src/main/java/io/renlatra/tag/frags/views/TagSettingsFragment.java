/*
 * Shows and edits the settings of one tag in a three-tab panel, taking the tag from
 * AppUtils.account.tags by the index stored in the fragment arguments. onCreateView resolves the
 * tag; onActivityCreated then creates the Handler and reads the screen width from the hosting Main
 * before bindViews wires the rows, so bindViews needs both steps done and does nothing while tag
 * is null. Confirmed actions are stored as a Callable in the shared AppUtils.onPositive (or
 * onNegative) slot before Main opens a dialog. Server requests go through JsonPostTask as a JSON
 * object whose "fun" key names the operation; most callbacks treat a null reply as no connection
 * and the string "fail" as a refusal. refreshShareList rebuilds the share tab from tag.sharedWith
 * after changes.
 */
package io.renlatra.tag.frags.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.JsonPostTask;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.StringCallback;
import io.renlatra.tag.model.TagDevice;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Casts getActivity() to Main throughout, so it only works when hosted by a Main activity; the
 * fields below hold the bound tag, the tab state and the views that later listeners read again.
 */
public class TagSettingsFragment extends Fragment {
    /**
     * Stays null when the account, its tag list or the stored index is unusable; bindViews then
     * binds nothing, and the click listeners dereference it without checking.
     */
    public TagDevice tag;
    /**
     * 0 is the general tab, 1 the share tab and 2 the others tab; the indicator's translationX is
     * selectedTab times panelWidth / 3.
     */
    int selectedTab = 0;
    /**
     * Copied from Main.screenWidth in onActivityCreated; it must be set before bindViews, which
     * sizes the tab indicator from it.
     */
    float panelWidth;
    /**
     * Copied from Main.screenHeight alongside panelWidth in onActivityCreated.
     */
    float screenHeight;
    View topIndicator;
    /**
     * Created with no Looper argument in onActivityCreated, so it is bound to the thread running
     * that callback; callables and reply callbacks post view work through it, and the tab and
     * feedback animations use it for delayed steps.
     */
    Handler handler;
    TextView tagNameView;
    EditText feedbackInput;

    /**
     * Position of the tag in AppUtils.account.tags, read back from the arguments in onCreateView.
     */
    int index;

    /**
     * Puts the index in the arguments Bundle rather than a field, so it is available again in
     * onCreateView when the framework recreates the fragment from its arguments.
     */
    public static final TagSettingsFragment newInstance(int index) {
        TagSettingsFragment f = new TagSettingsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("index", index);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Closes the panel for this tag before Main opens the rename dialog for the same tag.
     */
    private View.OnClickListener tagNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Main)getActivity()).closeTagPanel(tag);
            ((Main)getActivity()).showNameDialog(tag);
        }
    };
    /**
     * Chooses among three removal flows: a tagId of 255 is deleted at once; a tag this user owns
     * (sharedBy null) is disowned after a confirmation whose wording depends on status; a tag
     * shared with this user is declined through the server.
     */
    private View.OnClickListener disownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This check comes first, so a tagId of 255 skips every confirmation dialog and server
            // request and goes straight to Main.deleteTag.
            if(tag.tagId == 255){
                ((Main)getActivity()).deleteTag(tag);
            }
            else if(tag.sharedBy == null) {//not used by someone else

                // Only status 1 takes the disown confirmation; every other status value falls to
                // the else branch with the notconnected wording and a delete-anyway button.
                if(tag.status == 1) {

                    // The callable is put in the shared AppUtils.onPositive slot, replacing
                    // whatever was there, before the confirmation dialog opens. Nothing here calls
                    // it.
                    AppUtils.onPositive = new Callable() {
                        @Override
                        public JSONObject call() {
                            // With no shares, the disown is sent directly and a progress dialog
                            // with no buttons appears; with shares, the server is first asked to
                            // drop all of them and sendDisown waits for that reply.
                            if(tag.sharedWith.size() < 1) {
                                ((Main) getActivity()).sendDisown(tag);
                                ((Main) getActivity()).showDialogTwoButtons(R.string.disowning, R.string.disowningmsg, null, null);
                            }else{
                                try {
                                    // The payload carries the operation name, the tag id and one
                                    // entry per sharedWith item, so the server can end every share
                                    // in one request.
                                    JSONObject json = new JSONObject();
                                    json.put("fun", "disownSharedTag");
                                    json.put("tagId", tag.tagId);
                                    JSONArray emails = new JSONArray();


                                    // getString throws if an entry has no "email"; the catch below
                                    // then swallows it, so neither the request nor the progress
                                    // dialog happens.
                                    for(int i = 0; i < tag.sharedWith.size(); i++){
                                        emails.put(tag.sharedWith.get(i).getString("email"));
                                    }
                                    json.put("emails", emails);
                                    // The request runs asynchronously; the progress dialog right
                                    // after execute appears before the reply arrives.
                                    new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                                        @Override
                                        public void onResult(String result) {

                                            // A null result means no reply was received, so the
                                            // tag is kept and only the connection error is shown.
                                            if(result == null){
                                                ((Main)getActivity()).showInternetError();
                                            }else{
                                                // Any reply other than exactly "fail" counts as
                                                // success and leads to sendDisown.
                                                if(result.equals("fail")){
                                                    ((Main)getActivity()).showDialogTwoButtons(R.string.error, R.string.stopsharingerror, R.string.ok, null);
                                                }else{
                                                    ((Main) getActivity()).sendDisown(tag);
                                                }
                                            }
                                        }
                                    });

                                    ((Main) getActivity()).showDialogTwoButtons(R.string.disowning, R.string.disowningmsg, null, null);
                                }catch(Exception e){}
                            }
                            return null;
                        }
                    };

                    ((Main) getActivity()).showDialogTwoButtons(R.string.confirmdisown, R.string.confirmdisownmsg, R.string.disown, R.string.cancel);
                }else {
                    // Used for any status other than 1; deleting here removes the tag locally,
                    // after first ending shares on the server when there are any.
                    AppUtils.onPositive = new Callable() {
                        @Override
                        public JSONObject call() {

                            // All view and dialog work is posted through handler, so it runs on
                            // the handler's thread whichever thread invokes call().
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Nothing runs once the fragment has no activity, since
                                        // every step below needs Main.
                                        if(getActivity() != null) {
                                            ((Main) getActivity()).closeTagPanel(tag);
                                            // Shared tags need the server to drop the shares
                                            // before the local delete; unshared tags are deleted
                                            // locally with no request.
                                            if(tag.sharedWith.size() > 0){
                                                try {
                                                    JSONObject json = new JSONObject();
                                                    json.put("fun", "disownSharedTag");
                                                    json.put("tagId", tag.tagId);
                                                    JSONArray emails = new JSONArray();

                                                    for(int i = 0; i < tag.sharedWith.size(); i++){
                                                        emails.put(tag.sharedWith.get(i).getString("email"));
                                                    }
                                                    json.put("emails", emails);

                                                    // closeTagPanel has closed this panel, so the reply finds it detached.
                                                    final Main main = (Main) getActivity();
                                                    new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                                                        @Override
                                                        public void onResult(String result) {

                                                            // A null reply leaves the tag in place and shows the
                                                            // connection error through the Main captured before
                                                            // the request.
                                                            if(result == null){
                                                                if(result == null){
                                                                    main.showInternetError();
                                                                }
                                                            }else{
                                                                if(result.equals("fail")){
                                                                    main.showDialogTwoButtons(R.string.error, R.string.stopsharingerror, R.string.ok, null);
                                                                }else{
                                                                    // The progress dialog is dismissed before the local
                                                                    // delete on a non-"fail" reply.
                                                                    main.dismissDialog();
                                                                    main.deleteTag(tag);
                                                                }
                                                            }
                                                        }
                                                    });

                                                    ((Main) getActivity()).showDialogTwoButtons(R.string.disowning, R.string.disowningmsg, null, null);
                                                }catch(Exception e){}
                                            }else {
                                                ((Main) getActivity()).deleteTag(tag);
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                            return null;
                        }
                    };

                    ((Main) getActivity()).showDialogTwoButtons(R.string.notconnected, R.string.notconnectedmsg, R.string.deleteanyway, R.string.cancel);
                }
            }
            else{//shared with you tag
                // Declines a share made by another user, identifying the share by the sharer's id,
                // the sharer's token and the tag id.
                AppUtils.onPositive = new Callable() {
                    @Override
                    public JSONObject call() {
                        try{
                            JSONObject json = new JSONObject();
                            json.put("fun", "declineSharingTag");
                            json.put("sharedByGidaUserId", tag.sharedBy.sharerUserId);
                            json.put("sharedByUserToken",tag.sharedBy.sharerToken);
                            json.put("tagId", tag.tagId);
                            ((Main) getActivity()).showDialogTwoButtons(R.string.unsharing, R.string.unsharingwait, null, null);
                            new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                                @Override
                                public void onResult(String result) {

                                    // A null reply keeps the tag and shows the connection error.
                                    if(result == null){
                                        if(result == null){
                                            ((Main)getActivity()).showInternetError();
                                        }
                                    }else{
                                        // On success the tag is deleted locally, then the
                                        // confirmation dialog opens (deleteTag dismisses the one
                                        // shown before); a "fail" reply keeps the tag.
                                        if(result.equals("fail")){
                                            ((Main)getActivity()).showDialogTwoButtons(R.string.error, R.string.unshareerr, R.string.close, null);
                                        }else{
                                            ((Main) getActivity()).deleteTag(tag);
                                            ((Main) getActivity()).showDialogTwoButtons(R.string.sharingstopped, R.string.sharingstoppedmsg, R.string.close, null);
                                        }
                                    }
                                }
                            });
                        }catch(Exception e){}
                        return null;
                    }
                };

                ((Main) getActivity()).showDialogTwoButtons(R.string.stopusingtag, R.string.stopusingtagmsg, R.string.yes, R.string.cancel);
            }
        }
    };
    /**
     * Asks for confirmation first; the confirmed action posts the logout through handler and
     * swallows any exception, for example when the fragment has no activity by then.
     */
    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.onPositive = new Callable() {
                @Override
                public JSONObject call() {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                ((Main) getActivity()).logout();
                            } catch (Exception e) {

                            }
                        }
                    });
                    return null;
                }
            };

            ((Main) getActivity()).showDialogTwoButtons(R.string.confirmlogout, R.string.confirmlogoutmsg, R.string.logout, R.string.cancel);
        }
    };


    /**
     * Hands the current tag to Main to show the tutorial.
     */
    private View.OnClickListener tutorialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Main)getActivity()).showTutorial(tag);
        }
    };

    /**
     * Clears the stored Wi-Fi location immediately, with no confirmation, then reports it in a
     * one-button dialog.
     */
    private View.OnClickListener clearWifiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Main)getActivity()).clearWifiLocation();
            ((Main)getActivity()).showDialogTwoButtons(R.string.clearedwifi, R.string.clearedwifimsg, R.string.close, null);
        }
    };

    /**
     * Only status 0 is refused with a dialog, so any other status value, not just 1, reaches the
     * reset confirmation.
     */
    private View.OnClickListener factoryResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(tag.status == 0){//not connected
                ((Main)getActivity()).showDialogTwoButtons(R.string.notconnected, R.string.notconnectedmsg2, R.string.close, null);
            }else {
                // Unlike most other confirmed actions, resetTag is called directly inside call()
                // rather than posted through handler.
                AppUtils.onPositive = new Callable() {
                    @Override
                    public JSONObject call() {
                        ((Main) getActivity()).resetTag(tag);
                        return null;
                    }
                };

                ((Main) getActivity()).showDialogTwoButtons(R.string.confirmreset, R.string.confirmresetmsg, R.string.reset, R.string.cancel);
            }
        }
    };
    /**
     * ACTION_VIEW hands the support page to whichever installed app handles web addresses.
     */
    private View.OnClickListener batteryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://findit.example/#support_tag_battery"));
            startActivity(myIntent);
        }
    };
    /**
     * Opens the privacy page the same way as the battery row.
     */
    private View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://findit.example/#privacy"));
            startActivity(myIntent);
        }
    };
    /**
     * Opens the terms page the same way as the battery row.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://findit.example/#terms"));
            startActivity(myIntent);
        }
    };
    /**
     * Makes the feedback panel visible and fades it from alpha 0 to 1 over 400 ms; hideFeedback
     * runs the reverse.
     */
    private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final RelativeLayout feedbackLayout = (RelativeLayout)getView().findViewById(R.id.feedbackCon);
            feedbackLayout.setVisibility(View.VISIBLE);
            ObjectAnimator fade = ObjectAnimator.ofFloat(feedbackLayout, "alpha", 0, 1);
            fade.setDuration(400);
            fade.start();
        }
    };
    /**
     * The keyboard's send action reaches the same path through callOnClick on this button.
     */
    private View.OnClickListener sendFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendFeedback();
        }
    };

    /**
     * Tries the store app's market link first; the flags keep it out of this app's back stack and
     * open it as its own task and document.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // If no app can handle the market scheme, startActivity throws and the catch opens the
            // store's web page for the same package name instead.
            try {
                startActivity(intent);
            } catch (Exception anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+getActivity().getPackageName())));
            }
        }
    };
    /**
     * Stores two callables, one per button of the crowd GPS dialog; the dialog's button labels are
     * enable and disable.
     */
    private View.OnClickListener crowdGpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.onPositive = new Callable() {
                @Override
                public JSONObject call() {
                    AppUtils.account.cgpsEnabled = 1;
                    ((Main)getActivity()).sendCgpsSetting();
                    // updateCrowdGpsText posts the change through handler, so it can be called
                    // from whatever thread runs this callable.
                    updateCrowdGpsText();
                    ((Main)getActivity()).startLeScan();
                    return null;
                }
            };
            // Two actions are stored: onPositive enables crowd GPS (setting 1) and starts the LE
            // scan, onNegative disables it (setting -1) without touching the scan. The text
            // treats anything but 1 as disabled.
            AppUtils.onNegative = new Callable() {
                @Override
                public JSONObject call() {
                    AppUtils.account.cgpsEnabled = -1;
                    ((Main)getActivity()).sendCgpsSetting();
                    updateCrowdGpsText();
                    return null;
                }
            };
            ((Main)getActivity()).showDialogTwoButtons(R.string.crowdgps, R.string.crowdgpsmsg, R.string.enable, R.string.disable);
        }
    };

    /**
     * Sends a startShareTag request for the given email and routes the JSON reply to one of three
     * dialogs; a plain success also records the new user in tag.sharedWith and rebuilds the share
     * list.
     */
    private void shareWithEmail(final String email){
        try{
            JSONObject json = new JSONObject();
            json.put("fun", "startShareTag");
            json.put("email", email);
            json.put("tagName", tag.name);
            json.put("tagId", tag.tagId);

            // The reply arrives later; the sharing progress dialog below is shown right after
            // execute and dismissed first thing in the callback.
            new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        ((Main)getActivity()).dismissDialog();
                        // Parsing happens before the null check; a null or non-JSON reply fails to
                        // parse, the error is swallowed and jsonResult stays null.
                        JSONObject jsonResult = null;
                        try{
                            jsonResult = new JSONObject(result);
                        }catch(Exception e){}
                        if(result == null){
                            ((Main)getActivity()).showInternetError();
                        }else{
                            // Any of these counts as "no such user": the literal "fail", an
                            // unparsable reply, a reply without "result", or a "result" of "fail".
                            if(result.equals("fail") || jsonResult == null || !jsonResult.has("result") || jsonResult.getString("result").equals("fail")){
                                ((Main)getActivity()).showDialogTwoButtons(R.string.noshareuser, R.string.noshareusermsg, R.string.close, null);
                            }else{
                                // "sentRequest" means the server emailed an invitation instead of
                                // sharing at once, so nothing is added to sharedWith.
                                if(jsonResult.getString("result").equals("sentRequest")){
                                    ((Main)getActivity()).showDialogTwoButtons(R.string.emailsent, R.string.startsharetagemail, R.string.close, null);
                                }
                                else {
                                    ((Main)getActivity()).showDialogTwoButtons(R.string.sharesent, R.string.sharesentmsg, R.string.ok, null);

                                    // Any other result value is a completed share; the reply
                                    // object itself becomes the list entry, so it must carry the
                                    // "email" and "name" that refreshShareList and the removal
                                    // paths read.
                                    boolean added = false;
                                    // Compares by email so re-sharing with the same address does
                                    // not add a second row; a duplicate still gets sendSharedWith
                                    // and the success dialogs.
                                    for(int i = 0; i < tag.sharedWith.size(); i++){
                                        if(tag.sharedWith.get(i).getString("email").equals(jsonResult.getString("email"))){
                                            added = true;
                                            break;
                                        }
                                    }
                                    if(!added) {
                                        tag.sharedWith.add(jsonResult);
                                    }
                                    ((Main)getActivity()).sendSharedWith(tag, jsonResult);
                                    ((Main)getActivity()).showDialogTwoButtons(R.string.shared, R.string.sharedmsg, R.string.close, null);
                                    // The list rebuild is posted through handler so it runs on the
                                    // handler's thread instead of inside the request callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshShareList();
                                        }
                                    });
                                }
                            }
                        }
                    }catch(Exception e){

                    }
                }
            });

            ((Main)getActivity()).showDialogTwoButtons(R.string.sharingtag, R.string.sharingtagmsg, null, null);
        }catch(Exception e){
            // Failures while building the request are only printed; no dialog is shown and no
            // request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Needs getView() to exist, so it only runs from onActivityCreated, after onCreateView; the
     * indicator is a third of panelWidth wide, so with panelWidth 1080 it is 360 wide and sits at
     * translationX 0, 360 or 720.
     */
    private void bindViews() {
        if(tag != null) {
            topIndicator = getView().findViewById(R.id.top_indicator);
            ((RelativeLayout.LayoutParams) topIndicator.getLayoutParams()).width = (int) (panelWidth / 3);

            // Each tab button slides the indicator and fades out the visible content over 400 ms;
            // only after that delay is the new content made visible and faded in over 200 ms and
            // the old one set to GONE.
            getView().findViewById(R.id.topGeneral).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    if(selectedTab != 0){
                        ObjectAnimator move = ObjectAnimator.ofFloat(topIndicator, "translationX", topIndicator.getTranslationX(), 0);
                        // Since selectedTab is not 0 here, it is 1 or 2, and this picks the
                        // content currently shown for it.
                        final LinearLayout hold = (LinearLayout)getView().findViewById((selectedTab == 1)?R.id.shareHold:R.id.othersHold);
                        ObjectAnimator fade = ObjectAnimator.ofFloat(hold, "alpha", 1, 0);
                        AnimatorSet transition = new AnimatorSet();
                        transition.setDuration(400);
                        transition.play(move).with(fade);
                        transition.start();

                        // The 400 ms delay matches the transition's duration, so the new content
                        // starts fading in once the old one has faded out; the catch covers the
                        // view being gone by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final LinearLayout nextHold = (LinearLayout)getView().findViewById(R.id.generalHold);
                                    nextHold.setVisibility(View.VISIBLE);
                                    ObjectAnimator fade = ObjectAnimator.ofFloat(nextHold, "alpha", 0, 1);
                                    fade.setDuration(200);
                                    fade.start();
                                    hold.setVisibility(View.GONE);
                                } catch (Exception e){

                                }
                            }
                        }, 400);

                        // selectedTab changes immediately, before the delayed swap runs.
                        selectedTab = 0;
                    }
                }
            });
            // Moves the indicator to panelWidth / 3, the second of three equal slots, and swaps in
            // the share content.
            getView().findViewById(R.id.topShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedTab != 1){
                        ObjectAnimator move = ObjectAnimator.ofFloat(topIndicator, "translationX", topIndicator.getTranslationX(), panelWidth / 3);
                        // selectedTab is 0 or 2 here, so this is the content of the tab being
                        // left.
                        final LinearLayout hold = (LinearLayout)getView().findViewById((selectedTab == 0)?R.id.generalHold:R.id.othersHold);
                        ObjectAnimator fade = ObjectAnimator.ofFloat(hold, "alpha", 1, 0);
                        AnimatorSet transition = new AnimatorSet();
                        transition.setDuration(400);
                        transition.play(move).with(fade);
                        transition.start();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final LinearLayout nextHold = (LinearLayout)getView().findViewById(R.id.shareHold);
                                    nextHold.setVisibility(View.VISIBLE);
                                    ObjectAnimator fade = ObjectAnimator.ofFloat(nextHold, "alpha", 0, 1);
                                    fade.setDuration(200);
                                    fade.start();
                                    hold.setVisibility(View.GONE);
                                } catch (Exception e){

                                }
                            }
                        }, 400);

                        // Set at once, like the other tabs, while the swap is still pending.
                        selectedTab = 1;
                    }
                }
            });
            // Moves the indicator to the last slot: with panelWidth 1080, (2 * 1080) / 3 = 720.
            getView().findViewById(R.id.topOthers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedTab != 2){
                        ObjectAnimator move = ObjectAnimator.ofFloat(topIndicator, "translationX", topIndicator.getTranslationX(), (2 * panelWidth) / 3);
                        // selectedTab is 0 or 1 here, so this picks general or share content.
                        final LinearLayout hold = (LinearLayout)getView().findViewById((selectedTab == 0)?R.id.generalHold:R.id.shareHold);
                        ObjectAnimator fade = ObjectAnimator.ofFloat(hold, "alpha", 1, 0);
                        AnimatorSet transition = new AnimatorSet();
                        transition.setDuration(400);
                        transition.play(move).with(fade);
                        transition.start();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final LinearLayout nextHold = (LinearLayout)getView().findViewById(R.id.othersHold);
                                    nextHold.setVisibility(View.VISIBLE);
                                    ObjectAnimator fade = ObjectAnimator.ofFloat(nextHold, "alpha", 0, 1);
                                    fade.setDuration(200);
                                    fade.start();
                                    hold.setVisibility(View.GONE);
                                } catch (Exception e){

                                }
                            }
                        }, 400);

                        // Set immediately; the delayed runnable swaps the views 400 ms later.
                        selectedTab = 2;
                    }
                }
            });

            // tagNameView keeps a reference to the name row's text view.
            tagNameView = (TextView) getView().findViewById(R.id.tagname);
            getView().findViewById(R.id.tagNameCon).setOnClickListener(tagNameClickListener);
            // A null or empty tag name shows "Findit" after the label instead.
            tagNameView.setText(getResources().getString(R.string.tagname)+" "+((tag.name != null && tag.name.length() > 0)?tag.name:"Findit"));

            TextView disownView = (TextView) getView().findViewById(R.id.disown);
            // Only for a tag shared with this user does the removal row show the sharer's name;
            // otherwise the layout's own text stays.
            if(tag.sharedBy != null) {
                disownView.setText(getResources().getString(R.string.sharedwithyou) + " " + tag.sharedBy.sharerName);
            }
            getView().findViewById(R.id.disownCon).setOnClickListener(disownClickListener);
            getView().findViewById(R.id.logoutCon).setOnClickListener(logoutClickListener);
            getView().findViewById(R.id.tutorialCon).setOnClickListener(tutorialClickListener);

            // Kept as a field because sendFeedback and hideFeedback read its text, focus and
            // window token later.
            feedbackInput = (EditText)getView().findViewById(R.id.feedbackInput);

            getView().findViewById(R.id.feedback).setOnClickListener(feedbackClickListener);
            getView().findViewById(R.id.ratebutton).setOnClickListener(rateClickListener);
            getView().findViewById(R.id.sendfeedback).setOnClickListener(sendFeedbackClickListener);
            // Lets the keyboard's send action submit feedback as well as the button.
            feedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // With IME_ACTION_SEND, the keyboard's send key acts like the
                    // send button. Returning false lets the default editor handling run as well.
                    if(actionId == EditorInfo.IME_ACTION_SEND){
                        ((Button) getView().findViewById(R.id.sendfeedback)).callOnClick();
                    }
                    return false;
                }
            });
            // The privacy and terms rows open their pages in another app through ACTION_VIEW.
            getView().findViewById(R.id.privacy).setOnClickListener(privacyClickListener);
            getView().findViewById(R.id.terms).setOnClickListener(termsClickListener);

            // Clearing Wi-Fi happens without confirmation, while factory reset asks first.
            getView().findViewById(R.id.clearwifi).setOnClickListener(clearWifiClickListener);
            getView().findViewById(R.id.factoryreset).setOnClickListener(factoryResetClickListener);

            TextView batView = (TextView) getView().findViewById(R.id.batterylevel);
            batView.setOnClickListener(batteryClickListener);
            // Shows the stored battery value followed by a percent sign, e.g. 80 gives the label,
            // a space and "80%".
            batView.setText(getResources().getString(R.string.batlevel) + " " + tag.battery + "%");
            ((TextView) getView().findViewById(R.id.software)).setText(getResources().getString(R.string.software) + " " + tag.softwareVersion);
            ((TextView) getView().findViewById(R.id.hardware)).setText(getResources().getString(R.string.hardware) + " " + tag.hardwareVersion);

            // The row text shows enabled only when cgpsEnabled is exactly 1; any other value reads
            // as disabled.
            getView().findViewById(R.id.crowdgpscon).setOnClickListener(crowdGpsClickListener);
            ((TextView) getView().findViewById(R.id.crowdgps)).setText(getResources().getString((AppUtils.account.cgpsEnabled == 1) ? R.string.enabled : R.string.disabled));
            // Builds the share tab contents at bind time; later changes call it again.
            refreshShareList();

            ((TextView) getView().findViewById(R.id.reconnectAlert)).setText(getResources().getString(R.string.reconnectalert) + " " + getResources().getString((tag.reconnectAlert == 1) ? R.string.on : R.string.off));
            // Toggles between 1 and 0, so any value other than 1 becomes 1; the new value is sent
            // through Main before the row text is redrawn.
            getView().findViewById(R.id.reconnectAlertCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reconnectAlert uses 0 as its off value, while the proximity beep and force
                    // sound toggles use -1.
                    tag.reconnectAlert = (tag.reconnectAlert == 1) ? 0 : 1;
                    ((Main)getActivity()).sendReconnectAlert(tag);
                    ((TextView) getView().findViewById(R.id.reconnectAlert)).setText(getResources().getString(R.string.reconnectalert) + " " + getResources().getString((tag.reconnectAlert == 1) ? R.string.on : R.string.off));
                }
            });



            ((TextView) getView().findViewById(R.id.useproxbeep)).setText(getResources().getString(R.string.useproxbeep) + " " + getResources().getString((tag.useProxBeep == 1) ? R.string.on : R.string.off));
            // Same pattern as the reconnect alert row, but for the proximity beep setting.
            getView().findViewById(R.id.useProxBeepCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips 1 to -1 and anything else to 1; a stored 0, for example, becomes 1 and
                    // shows "on".
                    tag.useProxBeep = (tag.useProxBeep == 1) ? -1 : 1;
                    ((Main)getActivity()).sendProxBeep(tag);
                    ((TextView) getView().findViewById(R.id.useproxbeep)).setText(getResources().getString(R.string.useproxbeep) + " " + getResources().getString((tag.useProxBeep == 1) ? R.string.on : R.string.off));
                }
            });

            ((TextView) getView().findViewById(R.id.forceSound)).setText(getResources().getString((AppUtils.account.forceSound == 1) ? R.string.forcesoundyes : R.string.forcesoundno));
            // Changes an account-wide setting in AppUtils.account rather than a field of the tag.
            getView().findViewById(R.id.forceSoundCon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips 1 to -1 and anything else to 1; here the text is redrawn before
                    // sendForceSound, unlike the two tag toggles.
                    AppUtils.account.forceSound = (AppUtils.account.forceSound == 1) ? -1 : 1;
                    ((TextView) getView().findViewById(R.id.forceSound)).setText(getResources().getString((AppUtils.account.forceSound == 1) ? R.string.forcesoundyes : R.string.forcesoundno));
                    ((Main)getActivity()).sendForceSound();
                }
            });




        }
    }

    /**
     * An empty box only closes the panel; otherwise the text goes out as a saveFeedback request
     * and the panel is closed on any non-null reply.
     */
    private void sendFeedback(){
        final String feedback = feedbackInput.getText().toString();
        if(feedback == null || feedback.length() < 1){
            hideFeedback();
        }else{
            try{
                JSONObject json = new JSONObject();
                json.put("fun", "saveFeedback");
                json.put("feedback", feedback);

                // No "fail" check is made: any non-null reply gets the thank-you dialog; a null
                // reply shows the connection error and leaves the panel and its text open.
                new JsonPostTask().execute(json, getActivity(), new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        if(result == null){
                            ((Main)getActivity()).showInternetError();
                        }else{
                            ((Main)getActivity()).showDialogTwoButtons(R.string.thankyou, R.string.feedbackmsg, R.string.close, null);
                            // hideFeedback starts animations and posts a delayed step, so it is
                            // run through handler rather than inside the request callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideFeedback();
                                }
                            });
                        }
                    }
                });
            } catch (Exception e){

            }
        }
    }

    /**
     * Closes the feedback panel: hides the keyboard only when the input has focus, fades the panel
     * out over 400 ms, then sets it to GONE so it stops taking up layout space; any failure, such
     * as a missing view, is swallowed.
     */
    private void hideFeedback(){
        try {
            if(feedbackInput.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
            }

            final RelativeLayout feedbackLayout = (RelativeLayout)getView().findViewById(R.id.feedbackCon);
            ObjectAnimator fade = ObjectAnimator.ofFloat(feedbackLayout, "alpha", 1, 0);
            fade.setDuration(400);
            fade.start();

            // The 400 ms delay equals the fade's duration, so the panel disappears from layout
            // only after it is fully transparent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        feedbackLayout.setVisibility(View.GONE);
                    } catch (Exception e){

                    }
                }
            }, 400);
        } catch(Exception e){

        }
    }

    /**
     * Redraws the crowd GPS row from AppUtils.account.cgpsEnabled through handler, so the crowd
     * GPS callables can call it from any thread.
     */
    private void updateCrowdGpsText(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TextView) getView().findViewById(R.id.crowdgps)).setText(getResources().getString((AppUtils.account.cgpsEnabled == 1) ? R.string.enabled : R.string.disabled));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears shareCon and rebuilds it: one "shared by" row when the tag was shared with this user,
     * otherwise one row per sharedWith entry, then the add row and, for an empty list, a hint row;
     * any exception stops the rebuild where it happened.
     */
    public void refreshShareList(){
        try {
            LinearLayout shareCon = (LinearLayout)getView().findViewById(R.id.shareCon);
            shareCon.removeAllViews();
            if (tag.sharedBy != null) {
                // Inflating with shareCon as parent but not attaching gives the row
                // LinearLayout.LayoutParams, which the cast below needs; the margins are then
                // zeroed.
                TextView sharedWithDisplay = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textview_settings_line2, shareCon, false);
                sharedWithDisplay.setText(getResources().getString(R.string.sharedby) + " " +tag.sharedBy.sharerName);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sharedWithDisplay.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                sharedWithDisplay.setLayoutParams(layoutParams);
                shareCon.addView(sharedWithDisplay);
                // Tapping the sharer row asks for confirmation; the stored callable posts a
                // declineSharingTag request through handler and deletes the tag locally on a
                // non-"fail" reply.
                sharedWithDisplay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onPositive = new Callable() {
                            @Override
                            public JSONObject call() {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // The same payload as the decline in the removal row:
                                            // the sharer's id and token plus the tag id.
                                            JSONObject json = new JSONObject();
                                            json.put("fun", "declineSharingTag");
                                            json.put("sharedByGidaUserId", tag.sharedBy.sharerUserId);
                                            json.put("sharedByUserToken",tag.sharedBy.sharerToken);
                                            json.put("tagId", tag.tagId);
                                            ((Main) getActivity()).showDialogTwoButtons(R.string.unsharing, R.string.unsharingwait, null, null);
                                            new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                                                @Override
                                                public void onResult(String result) {

                                                    if(result == null){
                                                        ((Main)getActivity()).showInternetError();
                                                    }else{
                                                        // Any reply other than "fail" deletes the tag
                                                        // locally, then the sharingstopped dialog opens.
                                                        if(result.equals("fail")){
                                                            ((Main)getActivity()).showDialogTwoButtons(R.string.error, R.string.stopsharingerror, R.string.ok, null);
                                                        }else{
                                                            ((Main) getActivity()).deleteTag(tag);
                                                            ((Main)getActivity()).showDialogTwoButtons(R.string.sharingstopped, R.string.sharingstoppedmsg, R.string.ok, null);
                                                        }
                                                    }
                                                }
                                            });
                                        }catch (Exception e) {

                                        }
                                    }
                                });

                                return null;
                            }
                        };
                        ((Main) getActivity()).showDialogTwoButtons(R.string.stopsharing, R.string.stopsharingmsg, R.string.yes, R.string.cancel);
                    }
                });
            }
            else {
            // Each entry gets its own try, so an entry without "name" is skipped and the rows
            // after it are still built.
            for (int i = 0; i < tag.sharedWith.size(); i++) {
                JSONObject eachUser = null;
                try {
                    eachUser = tag.sharedWith.get(i);
                    TextView useTextView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textview_settings_line2, shareCon, false);
                    useTextView.setText(eachUser.getString("name"));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) useTextView.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    useTextView.setLayoutParams(layoutParams);
                    shareCon.addView(useTextView);

                    // The row remembers its position in sharedWith at build time; the click
                    // handler reads it back from the view when the action runs.
                    useTextView.setTag(i);
                    useTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            AppUtils.onPositive = new Callable() {
                                @Override
                                public JSONObject call() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Turns the stored position back into an index into
                                                // sharedWith; the list is rebuilt after entries are
                                                // removed, so positions match the current rows.
                                                Integer index = Integer.parseInt(v.getTag().toString());
                                                if (index != null) {
                                                    JSONObject toRelease = tag.sharedWith.get(index);

                                                    JSONObject json = new JSONObject();
                                                    // Asks the server to stop sharing this tag with the
                                                    // email of the chosen entry.
                                                    json.put("fun", "stopSharingTag");
                                                    json.put("tagId", tag.tagId);
                                                    json.put("email", toRelease.getString("email"));
                                                    final String targetEmail = toRelease.getString("email");
                                                    ((Main) getActivity()).showDialogTwoButtons(R.string.unsharing, R.string.unsharingwait, null, null);
                                                    new JsonPostTask().execute(json,getActivity(), new StringCallback() {
                                                        @Override
                                                        public void onResult(String result) {
                                                            try {
                                                                if (result == null) {
                                                                    ((Main) getActivity()).showInternetError();
                                                                }else{
                                                                    // A "fail" reply removes every entry with that email
                                                                    // and rebuilds the list; any other reply shows
                                                                    // requestposted and leaves the list as it is.
                                                                    if(result.equals("fail")){
                                                                        for(int i = 0; i < tag.sharedWith.size(); i++){
                                                                            if(tag.sharedWith.get(i).getString("email").equals(targetEmail)){
                                                                                // The i-- keeps the scan from skipping the next
                                                                                // entry after a removal: removing at index 0 of [x,
                                                                                // x, y] sets i to -1, and the loop's i++ rechecks
                                                                                // index 0, which is now the second x.
                                                                                tag.sharedWith.remove(i--);
                                                                            }
                                                                        }
                                                                        // The rebuild is posted so it runs on the handler's
                                                                        // thread after this callback.
                                                                        handler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                refreshShareList();
                                                                            }
                                                                        });
                                                                        ((Main) getActivity()).showDialogTwoButtons(R.string.sharingstopped, R.string.sharingstoppedmsg, R.string.close, null);
                                                                    }else{
                                                                        ((Main) getActivity()).showDialogTwoButtons(R.string.requestposted, R.string.stopsharingpost, R.string.ok, null);
                                                                    }
                                                                }
                                                            } catch(Exception e){

                                                            }
                                                        }
                                                    });
                                                }
                                            }catch (Exception e){

                                            }
                                        }
                                    });
                                    return null;
                                }
                            };
                            ((Main) getActivity()).showDialogTwoButtons(R.string.stopsharing, R.string.stopsharingmsg, R.string.yes, R.string.cancel);
                        }
                    });
                } catch (Exception e) {
                }

            }

                // The add row is always last; its text is addanother when there are shares and
                // taptoshare otherwise.
                final TextView shareTag = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textview_settings_line2, shareCon, false);
                shareTag.setText(getResources().getString((tag.sharedWith.size() > 0) ? R.string.addanother : R.string.taptoshare));
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) shareTag.getLayoutParams();
                layoutParams1.setMargins(0, 0, 0, 0);
                shareTag.setLayoutParams(layoutParams1);
                shareCon.addView(shareTag);
                shareTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The callable posts its work through handler and reads the email typed
                        // into the text dialog opened below.
                        AppUtils.onPositive = new Callable() {
                            @Override
                            public JSONObject call() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The typed address is read from AppUtils.inputText
                                        // when this runs, not when the dialog opens. Null or empty
                                        // input ends the flow with no dialog.
                                        final String text = AppUtils.inputText;
                                        if (text != null && text.length() >= 1) {
                                            // Lowercased and trimmed before validation, so "  ABC
                                            // " becomes "abc".
                                            final String email = text.toLowerCase().trim();
                                            if (AppUtils.isValidEmail(email)) {
                                                // Sharing with the signed-in account's own email is
                                                // refused with a dialog; the comparison is exact,
                                                // with the account email taken as stored.
                                                if (email.equals(AppUtils.account.email)) {
                                                    ((Main) getActivity()).showDialogTwoButtons(R.string.selfsharetit, R.string.selfsharemsg, R.string.ok, null);
                                                } else {
                                                    boolean alreadyThere = false;
                                                    try {
                                                        // Unlike the other loops over sharedWith, this one
                                                        // checks for null; a lookup error only leaves
                                                        // alreadyThere false.
                                                        if(tag.sharedWith != null) {
                                                            for (int i = 0; i < tag.sharedWith.size(); i++) {
                                                                if (email.equals(tag.sharedWith.get(i).getString("email"))) {
                                                                    alreadyThere = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }catch (Exception e){
                                                    }

                                                    // An address already in the list gets a second
                                                    // confirmation: onPositive is replaced with a
                                                    // callable that shares again, and the already-shared
                                                    // dialog opens.
                                                    if(alreadyThere) {
                                                        AppUtils.onPositive = new Callable() {
                                                            @Override
                                                            public JSONObject call() {

                                                                shareWithEmail(email);

                                                                return null;
                                                            }
                                                        };

                                                        ((Main) getActivity()).showDialogTwoButtons(R.string.alreadyshared, R.string.alreadysharedmsg, R.string.shareagain, R.string.cancel);
                                                    }else{
                                                        // A new address is shared at once, with no second
                                                        // dialog.
                                                        shareWithEmail(email);
                                                    }
                                                }
                                            } else {
                                                ((Main) getActivity()).showDialogTwoButtons(R.string.invalid_email_tit, R.string.invalid_email_msg, R.string.ok, null);
                                            }
                                        }
                                    }
                                });
                                return null;
                            }
                        };

                        ((Main) getActivity()).showDialogWithText(R.string.sharetag, R.string.sharetagmsg, R.string.share, R.string.cancel, R.string.emailaddress, null, "email");
                    }
                });

                // An empty list gets an extra hint row in 11 sp grey text under the add row.
                if(tag.sharedWith.size() < 1){
                    final TextView placeholder = (TextView) getActivity().getLayoutInflater().inflate(R.layout.textview_settings_line2, shareCon, false);
                    placeholder.setText(getResources().getString(R.string.taptosharehint));
                    placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    placeholder.setTextColor(0xFFaaaaaa);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) placeholder.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    placeholder.setLayoutParams(layoutParams);
                    shareCon.addView(placeholder);
                }
            }
        }catch(Exception e){}
    }

    /**
     * Runs after onCreateView, so the tag is already resolved; handler and panelWidth are set
     * before bindViews, whose listeners and indicator sizing depend on them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isAdded() is checked before the activity is read and cast to Main.
        if (isAdded()) {
            handler = new Handler();
            panelWidth = ((Main) getActivity()).screenWidth;
            screenHeight = ((Main) getActivity()).screenHeight;
            bindViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the settings layout without attaching it, since the framework adds the returned
     * view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.s_settings, container, false);

        // The index comes from the arguments set in newInstance.
        index = getArguments().getInt("index");
        // The tag is taken only when the account and its tag list exist and the index is below the
        // list size; with 2 tags, an index of 2 leaves tag null.
        if(AppUtils.account != null && AppUtils.account.tags != null && index < AppUtils.account.tags.size()){
            tag = AppUtils.account.tags.get(index);
        }

        return view;
    }
}
