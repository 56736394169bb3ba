/*
 * Drives one page of a paged tag tracker. It binds the page's views, shows one tag's name,
 * distance, last-seen time and alert state, and moves between a resting card, a scanning screen, a
 * tag search that rings the tag (with an optional torch) and a timed add search. Mode is held in
 * boolean flags plus currentPanel, and most UI work is posted to handler, which onActivityCreated
 * creates on the main thread, so updates run in order there. Device, network, dialog and panel
 * work is delegated to the Main activity, which reports back through refreshUi, updateSignal,
 * syncTagState and onBleStateChanged; dialog answers return through callbacks stored in AppUtils
 * fields just before each dialog is shown. onCreateView must run before onActivityCreated, and
 * pauseUpdates and resume gate the updaters through isPaused.
 */
package io.renlatra.tag.frags;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.UserLocation;
import io.renlatra.tag.frags.views.BgAnimLayer;
import io.renlatra.tag.frags.views.YButton;
import io.renlatra.tag.frags.views.YTextView;
import io.renlatra.tag.frags.views.TagListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one tag page. The page index comes from the "index" argument, and the tag at that
 * index in AppUtils.account.tags is shown. With no tag, the page stays in scanning mode.
 */
public class TagFragment extends Fragment {

    /**
     * Set once initViews has looked up and wired the views. onCreateView clears it so each new
     * view hierarchy is bound again, and pauseUpdates and resume do nothing until it is true.
     */
    public boolean viewsBound = false;
    /**
     * While true, animateTagCard, setBackgroundLevel, refreshUi, updateStatusText, updateTimeText,
     * updateSharedLabel, updateSignal, showTutorial callers and syncTagState return early instead
     * of touching views; pauseUpdates sets it and resume clears it.
     */
    public boolean isPaused = false;
    /**
     * True while the page shows the scanning screen. setScanning is the normal way to change it;
     * onBleStateChanged clears it directly so that a following setScanning(true) is not skipped by
     * its same-state guard.
     */
    public boolean isScanning = false;
    /**
     * Records whether animateTopButtons has rotated the add button and swapped the menu button for
     * the help button, so a second call in the same direction does nothing.
     */
    public boolean isMenuRotated = false;
    /**
     * True from a tap on a connected tag's card in tapTagFrame until stopTagSearch; while set, the
     * toolbar is kept visible and the flash cell replaces the settings cell.
     */
    public boolean isFlashSearching = false;
    /**
     * True during the search started by startAddSearch; stopAddSearch clears it, either on request
     * or through searchTimeout after 45 s.
     */
    public boolean isAddSearching = false;

    /**
     * True while Main's settings panel is shown for this page; togglePanel is the only place that
     * changes it.
     */
    public boolean isPanelOpen = false;
    /**
     * Mirrors whether the camera torch is lit; toggleFlashlight reads it to choose between opening
     * the camera and turnOffFlash.
     */
    public boolean isFlashOn = false;
    /**
     * True during the 600 ms background crossfade in setBackgroundLevel; calls arriving then are
     * dropped, not queued.
     */
    public boolean isBgAnimating = false;
    /**
     * Recomputed in updateSignal from the pager's current item; off-page fragments skip background
     * and meter updates.
     */
    public boolean isCurrentPage = true;
    /**
     * Keeps the tutorial to one showing; showNameDialog also sets it when the "showedTutorial"
     * preference exists.
     */
    public boolean tutorialShown = false;
    /**
     * Mode handed to bgAnimLayer.setMode when the layer is shown: setScanning picks 2 with
     * Bluetooth on and 1 with it off, tapTagFrame uses 3 and startAddSearch 4. It starts at -1,
     * the value toggleBgAnimLayer(false) passes to the layer.
     */
    public int animMode = -1;

    /**
     * Created in onActivityCreated; the methods that call handler.post or postDelayed without a
     * null check need that to have run, and onBleStateChanged is the one that checks first.
     */
    Handler handler;
    /**
     * Held only while the torch is lit: toggleFlashlight opens it and turnOffFlash releases it and
     * sets it back to null.
     */
    Camera camera;

    ImageView topMenuBtn;
    ImageView helpBtn;
    ImageView prevBtn;
    ImageView nextBtn;
    ImageView addBtn;
    ImageView logoView;
    LinearLayout toolbar;

    ImageView barAlertIcon;
    ImageView barTonesIcon;
    ImageView barLocIcon;
    ImageView barModeIcon;
    ImageView barSettingIcon;
    ImageView barFlashIcon;

    RelativeLayout yokyContainer;


    /**
     * The tag this page shows, or null, which keeps the page on the scanning screen. The try-app
     * callback built in initViews can replace it with a new record whose tagId is 255.
     */
    public TagDevice tag;
    /**
     * Position of this page in the pager and of its tag in AppUtils.account.tags, read from the
     * "index" argument; it decides the previous and next arrows and is compared with the pager's
     * current item in updateSignal.
     */
    int tagIndex;
    /**
     * Selects the connecting text over searching or waiting in the status and name lines; this
     * class only ever resets it to false, in setScanning, pauseUpdates, resume and syncTagState.
     */
    public boolean isConnecting;
    /**
     * Which panel or mode the page is in: "settings", "tones", "alerts", "map", "mode", "list",
     * "scan" or "tagsearch". togglePanel passes it to openSettingsTab and picks the filled bar
     * icon from it, and the help button appends it to the help address.
     */
    String currentPanel = "";

    /**
     * Runs updateTimeText, which posts this same runnable again while the tag's status is 0,
     * giving a repeating refresh of the last-seen line; pauseUpdates and syncTagState remove it.
     */
    Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTimeText();
        }
    };

    /**
     * Built on the first showMenuList call and reused afterwards.
     */
    TagListAdapter menuAdapter;

    /**
     * Last level applied by setBackgroundLevel, after 55 is mapped to 50 and 65 to 60; 0 means the
     * plain background, and pauseUpdates resets it to 0.
     */
    private int bgLevel = 0;

    /**
     * Posted 45 s after an add search starts and removed by stopAddSearch, so a timeout left from
     * an earlier search cannot end a later one.
     */
    Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            stopAddSearch();
        }
    };

    /**
     * A tap on the settings cell closes the panel only when settings is the open one; in every
     * other state it sets currentPanel and opens, which also switches away from another open
     * panel.
     */
    private void toggleSettings() {
        if (isPanelOpen && currentPanel.equals("settings")) {
            togglePanel(false);
        }
        else {
            currentPanel = "settings";
            togglePanel(true);
        }
    }

    /**
     * True while the tag list overlay menuCon is visible; it makes showMenuList and hideMenuList
     * ignore repeated calls.
     */
    boolean isListOpen = false;

    /**
     * Shows the overlay listing all of the account's tags, where a tap jumps the pager to that
     * tag's page and closes the list.
     */
    private void showMenuList() {
        if (isListOpen) return;
        isListOpen = true;
        // The first open creates the adapter and click listener; later opens only call
        // notifyDataSetChanged so added or renamed tags appear.
        if (menuAdapter == null) {
            menuAdapter = new TagListAdapter(AppUtils.account.tags);
            ListView menuList = (ListView) getView().findViewById(R.id.menuList);
            menuList.setAdapter(menuAdapter);
            menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((Main)getActivity()).goToPage(position);
                    hideMenuList();
                }
            });
        }
        else menuAdapter.notifyDataSetChanged();
        // Setting currentPanel to "list" makes the help button open the list's help section, and
        // animateTopButtons(true) turns the add button into the close control.
        currentPanel = "list";
        animateTopButtons(true);
        final RelativeLayout menuLayout = (RelativeLayout) getView().findViewById(R.id.menuCon);
        // The overlay is made visible before its 500 ms fade-in so the fade can be seen.
        menuLayout.setVisibility(View.VISIBLE);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(menuLayout, "alpha", 0f, 1f);
        anim2.setDuration(500);
        anim2.start();
    }

    /**
     * Reverses showMenuList: restores the top buttons and fades the overlay out over 500 ms.
     */
    private void hideMenuList() {
        if (!isListOpen) return;
        isListOpen = false;
        animateTopButtons(false);
        final RelativeLayout menuLayout = (RelativeLayout) getView().findViewById(R.id.menuCon);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(menuLayout, "alpha", 1f, 0f);
        anim2.setDuration(500);
        anim2.start();
        // The overlay goes GONE only after the 500 ms fade ends, so it stays visible while fading
        // and then stops taking touches; the try covers the view having been torn down meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    menuLayout.setVisibility(View.GONE);
                } catch (Exception e) { e.printStackTrace(); }
            }
        }, 500);
    }

    /**
     * Builds a page for tag position num, storing it under "index", which onCreateView reads back
     * into tagIndex.
     */
    public static final TagFragment newInstance(int num)
    {
        TagFragment f = new TagFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt("index", num);
        f.setArguments(bdl);
        return f;
    }


    /**
     * Swaps the top bar between its resting look and its close look. With direction true the add
     * button spins to its rotated angle and the help button replaces the menu button; with false
     * both changes are undone.
     */
    private void animateTopButtons(final boolean direction) {
        try {
            // Runs only when the requested direction differs from isMenuRotated, so calls that
            // would not change anything are ignored.
            if ((direction && !isMenuRotated) || (!direction && isMenuRotated)) {
                // 405 degrees is a full turn plus 45, so the button ends up tilted by 45 degrees;
                // turning off spins it back from 405 to 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(addBtn, "rotation", direction ? 0f : 405f, direction ? 405f : 0f);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                // Slides the button being replaced from its 12 dp rest offset to -300 px:
                // topMenuBtn when turning on, helpBtn when turning off.
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(direction ? topMenuBtn : helpBtn, "translationX", AppUtils.dpToPx(12, getActivity()), -300f);
                anim2.setInterpolator(new OvershootInterpolator());
                AnimatorSet animSet = new AnimatorSet();
                animSet.play(anim).with(anim2);
                animSet.setDuration(400);
                animSet.start();
                // 300 ms later, before the 400 ms set ends, the other button slides in from -300
                // px. The runnable reads isMenuRotated when it runs, after the flip below, so
                // turning on brings helpBtn in and turning off brings topMenuBtn back.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getActivity() != null) {
                                ObjectAnimator anim2 = ObjectAnimator.ofFloat(isMenuRotated ? helpBtn : topMenuBtn, "translationX", -300f, AppUtils.dpToPx(12, getActivity()));
                                anim2.setInterpolator(new OvershootInterpolator());
                                AnimatorSet animSet = new AnimatorSet();
                                animSet.play(anim2);
                                animSet.setDuration(400);
                                animSet.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 300);
                // Flipped at once, not after the animation, so a call arriving within the next 400
                // ms already sees the new state.
                isMenuRotated = !isMenuRotated;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the tag card and its time line in or out over 400 ms, and the toolbar too unless a tag
     * search is running. Nothing happens while paused.
     */
    private void animateTagCard(final boolean hide) {
        if (isPaused) return;
        // Before fading in, each extra control's visibility is worked out from the current tag, so
        // only the controls that apply appear.
        if (!hide) {
            tagFrame.setAlpha(0f);
            // The time line is shown only for an existing tag whose status is not 1 while not
            // scanning; the mode button for a nonzero mode or a battery of at most 5 but not 0;
            // the alert button when either confirmed alert flag is nonzero.
            tagTimeView.setVisibility(tag != null && tag.status != 1 && !isScanning ? View.VISIBLE : View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            modeBtnView.setVisibility(tag != null && (tag.mode != 0 || (tag.battery <= 5 && tag.battery != 0)) && !isScanning ? View.VISIBLE : View.GONE);
            alertBtnContainer.setVisibility(tag != null && (tag.confirmedTagAlert != 0 || tag.confirmedPhoneAlert != 0) && !isScanning ? View.VISIBLE : View.GONE);

            // No previous arrow on page 0, and no next arrow on the last page or with no tags;
            // with 3 tags, index 2 hides next and index 1 shows both.
            prevBtn.setVisibility(tagIndex == 0 ? View.GONE : View.VISIBLE);
            nextBtn.setVisibility(AppUtils.account.tags.size() == 0 || tagIndex >= (AppUtils.account.tags.size() - 1) ? View.GONE : View.VISIBLE);
            updateSharedLabel();
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(tagFrame, "alpha", hide ? 1f : 0f, hide ? 0f : 1f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(tagTimeView, "alpha", hide ? 1f : 0f, hide ? 0f : 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.play(anim).with(anim2);
        animSet.start();
        // During a tag search the toolbar keeps its alpha, since the flash cell that lights the
        // torch lives there.
        if (!isFlashSearching) {
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(toolbar, "alpha", hide ? 1f : 0f, !hide ? 1f : 0f);
            anim4.setDuration(400);
            anim4.start();
        }
        // At 350 ms, just before the 400 ms fade ends, the hide path turns the card's buttons and
        // labels GONE so the invisible controls stop taking taps.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {  if (hide) {
                    tagFrame.setAlpha(0f);
                    if (!isFlashSearching) toolbar.setVisibility(View.GONE);
                    if (!isFlashSearching) toolbar.setVisibility(View.GONE);
                    nextBtn.setVisibility(View.GONE);
                    prevBtn.setVisibility(View.GONE);
                    modeBtnView.setVisibility(View.GONE);
                    alertBtnContainer.setVisibility(View.GONE);
                    sharedByLabel.setVisibility(View.GONE);
                }   } catch (Exception e) { e.printStackTrace();  }
            }
        }, 350);
    }


    /**
     * The animated layer behind the card, used for scanning and both searches; found in initViews.
     */
    private BgAnimLayer bgAnimLayer;

    /**
     * Shows or hides the animated background layer. Hiding is immediate and sets the layer's mode
     * to -1; showing waits 300 ms and then fades the layer in over 400 ms.
     */
    private void toggleBgAnimLayer(final boolean direction) {
        if (getView() == null) return;
        // bgAnimLayer is assigned only in initViews, so a request to show it before views are
        // bound is ignored.
        if (direction && bgAnimLayer == null) return;
        if (!direction) {
            getView().findViewById(R.id.bgAnimLayerCon).setVisibility(View.GONE);
            bgAnimLayer.setMode(-1);
        }

        else {

            // The mode is read from animMode when the runnable runs, so setScanning's assignment
            // of animMode just after calling this still takes effect.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getView().findViewById(R.id.bgAnimLayerCon).setVisibility(View.VISIBLE);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(getView().findViewById(R.id.bgAnimLayerCon), "alpha", 0f, 1f);
                        anim2.setDuration(400);
                        anim2.start();
                        bgAnimLayer.setMode(animMode);
                        if (isFlashSearching) {
                            // During a tag search the meter starts from the current reading. For
                            // an rssi of -70: magnitude 70, offset 25, 10 to the power 25/21.6 is
                            // about 14.37, minus 1 gives 13.37, and the meter is (120 - 13.37) /
                            // 120 * 100, about 88.9; at -45 the distance is 0 and the meter 100.
                            double rssiMagnitude = Math.max(-90, Math.min(-45, tag.rssi)) * -1;
                            float rssiOffset = (float)(rssiMagnitude - 45);
                            float distance = (float)(Math.pow(10, (rssiOffset/21.6)) - 1);
                            bgAnimLayer.setMeter((120 - distance)/120*100);
                        }
                    } catch (Exception e) { e.printStackTrace();  }
                }
            }, 300);

        }
    }


    /**
     * Finds every view in the inflated layout and attaches its click handling; runs once per view
     * hierarchy and needs getView to be non-null.
     */
    private void initViews() {
        if (viewsBound || getView() == null) return;

        viewsBound = true;
        tagNameView = (TextView)getView().findViewById(R.id.tagName);
        // Tapping the name ends a running tag search, and otherwise opens the rename dialog.
        tagNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFlashSearching) stopTagSearch();
                else {
                    // Renaming is offered only in the resting state: with a tag, no top-button
                    // swap in place and no add search running.
                    if (!isMenuRotated && tag != null && !isAddSearching) showNameDialog();
                }
            }
        });
        tagLocationView = (TextView)getView().findViewById(R.id.tagLocation);

        // For a tag whose status is not 1, tagId 255 calls simulateConnect and any other tag opens
        // the map panel; for status 1, only tagId 255 reacts, through simulateDisconnect.
        tagLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag != null && tag.status != 1) {
                    if (tag != null && tag.tagId == 255) {
                        ((Main) getActivity()).simulateConnect(tag);
                    } else toggleMapPanel(false, null);
                }
                else {
                    if (tag != null && tag.tagId == 255) {
                        ((Main) getActivity()).simulateDisconnect(tag);
                    }
                }
            }
        });

        tagTimeView = (TextView)getView().findViewById(R.id.tagTime);
        // The time line reacts only for tagId 255, flipping its simulated connection: status 1
        // disconnects, any other status connects.
        tagTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag != null && tag.tagId == 255) {
                    if (tag.status == 1) {
                        ((Main)getActivity()).simulateDisconnect(tag);
                    }
                    else ((Main)getActivity()).simulateConnect(tag);
                }
            }
        });
        subtitleView = (TextView)getView().findViewById(R.id.subtitle);
        // The whole subtitle container asks Main for its Bluetooth-disabled dialog whatever the
        // current state.
        getView().findViewById(R.id.subtitlecon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)getActivity()).showBleDisabledDialog();
            }
        });

        nextBtn = (ImageView)getView().findViewById(R.id.nextBtn);
        // The arrows pass the current index and leave it to Main to work out the neighbouring
        // page.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)getActivity()).goToNextPage(tagIndex);
            }
        });
        prevBtn = (ImageView)getView().findViewById(R.id.prevBtn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)getActivity()).goToPreviousPage(tagIndex);
            }
        });

        topMenuBtn = (ImageView)getView().findViewById(R.id.topMenu);
        // The menu button opens the tag list; refreshUi hides it when the account has fewer than 2
        // tags.
        topMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenuList();
            }
        });

        helpBtn = (ImageView)getView().findViewById(R.id.topHelp);
        // The help address ends with currentPanel, so the section opened follows what the page is
        // showing, such as scan or tagsearch.
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker-help.example/#support_" + currentPanel)));
            }
        });

        addBtn = (ImageView)getView().findViewById(R.id.topAdd);
        // With a tag present, this button closes whatever is active, checked in order: open panel,
        // scanning, tag search, add search, tag list; only when none is active does it start
        // scanning.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no tag, the button shows a two-button dialog. The callback stored in
                // AppUtils.onNegative restores the card, top buttons and background, then calls
                // logout 500 ms later, once those animations have run.
                if (tag == null) {
                    ((Main)getActivity()).dismissDialog();
                    AppUtils.onNegative = new Callable() {
                        @Override
                        public JSONObject call() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        toggleBgAnimLayer(false);
                                        animateTagCard(false);
                                        animateTopButtons(false);
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            });
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((Main)getActivity()).logout();
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            }, 500);
                            return null;
                        }
                    };
                    ((Main)getActivity()).showDialogTwoButtons(R.string.addtag, R.string.addtagmsg, R.string.cancel, R.string.logout);
                }
                else if (isPanelOpen) togglePanel(false);
                else if (isScanning) {
                    // Leaving the scanning screen, the signal is refreshed 700 ms later, after the
                    // card fade-in and the top-button swap have finished.
                    setScanning(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSignal();
                        }
                    }, 700);
                }
                else if (isFlashSearching) stopTagSearch();
                else if (isAddSearching) stopAddSearch();
                else if (isListOpen) hideMenuList();
                else setScanning(true);
            }
        });
        logoView = (ImageView)getView().findViewById(R.id.topLogo);

        tagFrame = (Button) getView().findViewById(R.id.tagFrame);
        // Card taps go through tapTagFrame, which ignores taps closer together than 500 ms.
        tagFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapTagFrame();
            }
        });


        alertBtnText = (TextView) getView().findViewById(R.id.alertBtn);
        alertIcon = (ImageView) getView().findViewById(R.id.alertBtnImg);
        alertBtnContainer = (LinearLayout) getView().findViewById(R.id.alertBtnCon);
        // The alert button flips muting: a muted tag is unmuted at once and sent to Main, while an
        // unmuted tag gets a list of mute durations first.
        alertBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag == null) return;
                // Unmuting leaves muteUntil as it was; only isMuted changes before sendMuteUntil.
                if (tag.isMuted == 1) {
                    tag.isMuted = 0;
                    ((Main) getActivity()).sendMuteUntil(tag);
                    refreshUi();
                } else {
                    try {
                        // Runs when an entry is picked; AppUtils.pickedIndex is the entry's
                        // position in the list built below.
                        AppUtils.onItemPicked = new Callable() {
                            @Override
                            public JSONObject call() {
                                try {
                                    // Entries 0 to 3 map to 30, 60, 120 and 240 minutes; picking 2
                                    // adds 120 * 60000 = 7,200,000 ms to now. Entry 4 sets
                                    // muteUntil to null, leaving the tag muted with no end time.
                                    if (AppUtils.pickedIndex < 4) {
                                        long duration = (AppUtils.pickedIndex == 0 ? 30 : (AppUtils.pickedIndex == 1 ? 60 : (AppUtils.pickedIndex == 2 ? 120 : 240)));
                                        duration *= 60000; //to millis
                                        final SimpleDateFormat sdfToSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        // The end time is written in the same "yyyy-MM-dd
                                        // HH:mm:ss" form used for addedOn and parsed from
                                        // lastLocationDate.
                                        tag.muteUntil = sdfToSend.format(new Date(duration + (new Date().getTime())));
                                    }
                                    else tag.muteUntil = null;
                                    // isMuted becomes 1 for every pick, including the no-end
                                    // entry, before the UI refresh and sendMuteUntil.
                                    tag.isMuted = 1;
                                    refreshUi();
                                    ((Main) getActivity()).sendMuteUntil(tag);
                                } catch (Exception e) { e.printStackTrace(); }
                                return null;
                            }
                        };
                        // The entry order here must match the pickedIndex mapping in the callback
                        // above.
                        JSONArray arr = new JSONArray();
                        arr.put(getResources().getString(R.string.mins30));
                        arr.put(getResources().getString(R.string.mins60)) ;
                        arr.put(getResources().getString(R.string.mins120));
                        arr.put(getResources().getString(R.string.mins240));
                        arr.put(getResources().getString(R.string.indef));
                        ((Main)getActivity()).showListDialog(R.string.mutealerts, null, R.string.cancel, arr.toString());
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        });

        modeBtnView =(TextView) getView().findViewById(R.id.modeBtn);
        // With a battery between 1 and 5 the mode button opens the battery help page, and
        // otherwise it opens or closes the mode panel.
        modeBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tag == null) return;
                if (tag.battery < 6 && tag.battery > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker-help.example/#support_tag_battery")));
                }
                else toggleModePanel();
            }
        });

        sharedByLabel = (TextView) getView().findViewById(R.id.sharedByLabel);

        yokyContainer = (RelativeLayout) getView().findViewById(R.id.yokyCon);

        toolbar = (LinearLayout) getView().findViewById(R.id.toolbar);



        initBottomBar();

        bgAnimLayer = (BgAnimLayer) getView().findViewById(R.id.bgAnimLayer);
        // Tapping the animated layer ends whichever search is running; each stop method does
        // nothing when its own flag is clear, so calling both is enough.
        bgAnimLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFlashSearching || isAddSearching) {
                    stopTagSearch();
                    stopAddSearch();
                }
            }
        });


        // The no-tag button offers a three-button dialog whose two callbacks are stored here
        // before it is shown.
        getView().findViewById(R.id.notagbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first callback opens the store page in a browser, posted to handler so it
                // runs on the main thread.
                AppUtils.onPositive = new Callable() {
                    @Override
                    public JSONObject call() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker-help.example/#store")));
                                } catch (Exception e) { }
                            }
                        });

                        return null;
                    }
                };
                // The second callback builds a new tag record with tagId 255, full battery and the
                // current time as addedOn, owned by the account's user token, and makes it this
                // page's tag.
                AppUtils.onPositive2 = new Callable() {
                    @Override
                    public JSONObject call() {
                        tag = new TagDevice();
                        tag.tagId = 255;
                        tag.battery = 100;
                        tag.addedOn = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(new Date());
                        tag.userToken = AppUtils.account.userToken;
                        // Adding it to AppUtils.account.tags lets the arrow and menu checks in
                        // refreshUi and the tag list count it.
                        AppUtils.account.tags.add(tag);

                        // The scan is ended and the UI refreshed first; the name dialog follows
                        // 500 ms later so it appears after the card has started fading in.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setScanning(false);
                                    refreshUi();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNameDialog();
                                        }
                                    }, 500);
                                } catch (Exception e) { }
                            }
                        });

                        return null;
                    }
                };
                ((Main)getActivity()).showDialogThreeButtons(R.string.notagtit, R.string.notagmsg, R.string.buynow, R.string.tryapp, R.string.cancel);
            }
        });


    }

    /**
     * Shows the label under the card for tagId 255, with the thisisademo text, or for a shared
     * tag, with the sharedbylabel text followed by the sharer's name, or email when the name is
     * null; otherwise hides it.
     */
    private void updateSharedLabel() {
        try {
            if (isPaused) return;
            sharedByLabel.setVisibility(tag == null || (tag.tagId != 255 && tag.sharedBy == null) ? View.GONE : View.VISIBLE);
            if (tag != null && sharedByLabel.getVisibility() != View.GONE)
                sharedByLabel.setText(tag.tagId == 255 ? getResources().getString(R.string.thisisademo) :
                        (tag.sharedBy != null ? getResources().getString(R.string.sharedbylabel) + " " + (tag.sharedBy.sharerName != null ? tag.sharedBy.sharerName : tag.sharedBy.sharerEmail) : ""));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Turns the camera torch on or off from the flash cell. Without camera permission it asks Main
     * to request it and changes nothing.
     */
    private void toggleFlashlight() {
        try {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ((Main)getActivity()).requestCameraPermission();
                return;
            }
            if (isFlashOn) turnOffFlash();
            else {
                // isFlashOn is set before the camera work so that the catch below can reset it
                // when opening fails.
                isFlashOn = true;

                try {
                    // Camera.open() opens the first back-facing camera; the torch mode is set and
                    // the preview is attached to flashSurface and started to light it.
                    camera = Camera.open();
                    SurfaceView preview = (SurfaceView)getActivity().findViewById(R.id.flashSurface);
                    camera.setPreviewDisplay(preview.getHolder());
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    camera.startPreview();
                    barFlashIcon.setImageResource(R.drawable.flashlightfill);
                } catch (Exception e) {
                    e.printStackTrace();
                    isFlashOn = false;
                    // A camera opened before the failure is let go, so the next toggle can open it.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * isFlashOn is cleared first, so the state reads off even when there is no camera or the
     * camera calls throw.
     */
    private void turnOffFlash() {
        try {
            isFlashOn = false;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                camera.release();
                camera = null;
                barFlashIcon.setImageResource(R.drawable.flashlight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each listener goes on the icon's parent LinearLayout, so the whole cell is the tap target;
     * that parent must be a LinearLayout or the cast throws. Each cell opens its panel except the
     * flash cell, which toggles the torch.
     */
    private void initBottomBar() {
        barAlertIcon = (ImageView)getView().findViewById(R.id.barAlert);
        ((LinearLayout)barAlertIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAlertsPanel();
            }
        });
        barTonesIcon = (ImageView)getView().findViewById(R.id.barTones);
        ((LinearLayout)barTonesIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTonesPanel();
            }
        });
        barLocIcon = (ImageView)getView().findViewById(R.id.barLoc);
        ((LinearLayout)barLocIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapPanel(false, null);
            }
        });
        barModeIcon = (ImageView)getView().findViewById(R.id.barMode);
        ((LinearLayout)barModeIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleModePanel();
            }
        });
        barSettingIcon = (ImageView)getView().findViewById(R.id.barSetting);
        ((LinearLayout)barSettingIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettings();
            }
        });

        // The flash cell is made visible only during a tag search on devices with a camera flash,
        // in tapTagFrame, and hidden again by stopTagSearch.
        barFlashIcon = (ImageView)getView().findViewById(R.id.barFlash);
        ((LinearLayout)barFlashIcon.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlashlight();
            }
        });
    }

    /**
     * Same pattern as toggleSettings: a tap closes only when tones is the open panel, and
     * otherwise switches to tones and opens.
     */
    private void toggleTonesPanel() {
        if (isPanelOpen && currentPanel.equals("tones")) {
            togglePanel(false);
        }
        else {
            currentPanel = "tones";
            togglePanel(true);
        }
    }

    /**
     * Stops the scan if running, clears connecting state, marks the page paused and removes the
     * pending time refresh; the background level is reset to 0 so the next nonzero level is
     * applied again.
     */
    public void pauseUpdates() {
        if (!viewsBound) return;
        if (isScanning) this.setScanning(false);
        this.isConnecting = false;
        this.isPaused = true;
        bgLevel = 0;
        try { handler.removeCallbacks(timeUpdater); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds tutorial page 1 to 8 in code and slides it in; page 9 closes the tutorial. Each page
     * has a title, a message, an image or a setting button on some pages, a second text and the
     * arrow buttons.
     */
    public void showTutorialPage(final int page, final boolean direction) {
        try {
            // The next button on page 8 asks for page 9, which ends the tutorial instead of
            // building a page.
            if (page == 9) hideTutorial();
            else {
                final ScrollView sv = new ScrollView(getActivity());
                sv.setVerticalScrollBarEnabled(false);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(AppUtils.dpToPx(8, getActivity()), AppUtils.dpToPx(48, getActivity()), AppUtils.dpToPx(8, getActivity()), 0);
                sv.setLayoutParams(layoutParams);
                // The "sv" plus page number tag lets the slide code below find the neighbouring
                // page to move out.
                sv.setTag("sv" + page);
                tutorialHold.addView(sv);
                LinearLayout pageContent = new LinearLayout(getActivity());
                pageContent.setOrientation(LinearLayout.VERTICAL);
                pageContent.setGravity(Gravity.CENTER);
                sv.addView(pageContent);
                YTextView titV = new YTextView(getActivity(), "league", 0);
                titV.letterSpacing = 0f;
                // Titles are shared by pairs of pages: 1 and 2 use settit1, 3 and 4 settit2, 5
                // settit3, 6 settit6, 7 settit7, and page 8 falls through to settit8.
                titV.setText(getResources().getString((page == 1 || page == 2) ? R.string.settit1 : ((page == 3 || page == 4) ? R.string.settit2 : (page == 5 ? R.string.settit3 : (page == 6 ? R.string.settit6 : (page == 7 ? R.string.settit7 : R.string.settit8))))));
                titV.setAllCaps(true);
                titV.setGravity(Gravity.CENTER);
                titV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.setMargins(0, AppUtils.dpToPx(40, getActivity()), 0, AppUtils.dpToPx(25, getActivity()));
                titV.setLayoutParams(layoutParams2);
                pageContent.addView(titV);

                YTextView msgV = new YTextView(getActivity(), "gill", 0);
                // Each page 1 to 7 picks its own first message; page 8 falls through to setmsg81.
                msgV.setText(getResources().getString(page == 1 ? R.string.setmsg11 : (page == 2 ? R.string.setmsg21 : (page == 3 ? R.string.setmsg31 : (page == 4 ? R.string.setmsg41 : (page == 5 ? R.string.setmsg51 : (page == 6 ? R.string.setmsg61 : (page == 7 ? R.string.setmsg71 : R.string.setmsg81))))))));
                msgV.setGravity(Gravity.CENTER);
                msgV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                msgV.setLineSpacing(0, 1.2f);
                LinearLayout.LayoutParams layoutParamsv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsv.setMargins(AppUtils.dpToPx(16, getActivity()), 0, AppUtils.dpToPx(16, getActivity()), 0);
                msgV.setLayoutParams(layoutParamsv);
                pageContent.addView(msgV);
                // Only pages 1 to 3 get a 150 dp image; pages 4, 5, 7 and 8 get a setting button
                // instead, and page 6 gets neither.
                if (page == 1 || page == 2 || page == 3) {
                    ImageView imgV = new ImageView(getActivity());
                    imgV.setImageDrawable(getResources().getDrawable(page == 1 ? R.drawable.yokyframe : (page == 2 ? R.drawable.searchimg : (page == 3 ? R.drawable.hands : R.drawable.hands))));
                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(AppUtils.dpToPx(150, getActivity()), AppUtils.dpToPx(150, getActivity()));
                    layoutParams4.setMargins(0, AppUtils.dpToPx(25, getActivity()), 0, AppUtils.dpToPx(25, getActivity()));
                    imgV.setLayoutParams(layoutParams4);
                    pageContent.addView(imgV);
                }
                else if (page == 4) {
                    // Page 4's button switches useProxBeep and shows its state as On or Off.
                    YButton btn = new YButton(getActivity());
                    btn.setBackground(getResources().getDrawable(R.drawable.black_bg_btn));
                    btn.setText(getResources().getString(R.string.setmsg41a) + " " + (tag.useProxBeep == 1 ? "On" : "Off"));
                    LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams11.setMargins(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()), AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()));
                    btn.setTag("btn4");
                    btn.setLayoutParams(layoutParams11);
                    btn.setPadding(40, 15, 40, 20);
                    pageContent.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppUtils.account == null || AppUtils.account.tags.size() < 1) return;
                            try {
                                // useProxBeep alternates between 1 and -1, not 0, and is sent to
                                // Main before the label is rewritten.
                                tag.useProxBeep = (tag.useProxBeep == 1 ? -1 : 1);
                                ((Main)getActivity()).sendProxBeep(tag);
                                ((YButton)getView().findViewWithTag("btn4")).setText(getResources().getString(R.string.setmsg41a) + " " + (tag.useProxBeep == 1 ? "On" : "Off"));
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }
                else if (page == 5) {
                    YButton btn = new YButton(getActivity());
                    btn.setBackground(getResources().getDrawable(R.drawable.black_bg_btn));
                    btn.setText(getResources().getString(R.string.setmsg51a) + " " + ((tag.phoneAlert == 1 || tag.tagAlert == 1) ? "On" : "Off"));
                    LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams11.setMargins(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()), AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()));
                    btn.setTag("btn5");
                    btn.setLayoutParams(layoutParams11);
                    btn.setPadding(40, 15, 40, 20);
                    pageContent.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppUtils.account == null || AppUtils.account.tags.size() < 1) return;
                            try {
                                // Both alert flags are set together: if either is 1 both become 0,
                                // otherwise both become 1.
                                tag.phoneAlert = tag.tagAlert = ((tag.phoneAlert == 1 || tag.tagAlert == 1) ? 0 : 1);
                                ((Main)getActivity()).sendAlerts(tag);
                                ((YButton)getView().findViewWithTag("btn5")).setText(getResources().getString(R.string.setmsg51a) + " " + ((tag.phoneAlert == 1 || tag.tagAlert == 1) ? "On" : "Off"));
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }
                else if (page == 7) {
                    YButton btn = new YButton(getActivity());
                    btn.setBackground(getResources().getDrawable(R.drawable.black_bg_btn));
                    btn.setText(getResources().getString(R.string.setmsg71a) + " " + (tag.mode == 2 ? "On" : "Off"));
                    LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams11.setMargins(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()), AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()));
                    btn.setTag("btn7");
                    btn.setLayoutParams(layoutParams11);
                    btn.setPadding(40, 15, 40, 20);
                    pageContent.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppUtils.account == null || AppUtils.account.tags.size() < 1) return;
                            try {
                                // The page 7 setting alternates mode between 2 and 0, the same
                                // mode value the card's mode button reacts to.
                                tag.mode = (tag.mode == 2 ? 0 : 2);
                                ((Main)getActivity()).sendTagMode(tag);
                                ((YButton)getView().findViewWithTag("btn7")).setText(getResources().getString(R.string.setmsg71a) + " " + (tag.mode == 2 ? "On" : "Off"));
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }
                else if (page == 8) {
                    YButton btn = new YButton(getActivity());
                    btn.setBackground(getResources().getDrawable(R.drawable.black_bg_btn));
                    btn.setText(getResources().getString(R.string.marksafeloc));
                    LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams11.setMargins(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()), AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(16, getActivity()));
                    btn.setTag("btn8");
                    btn.setLayoutParams(layoutParams11);
                    btn.setPadding(40, 15, 40, 20);
                    pageContent.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppUtils.account == null || AppUtils.account.tags.size() < 1) return;
                            try {
                                // The tutorial is closed before the map panel opens, with
                                // locationFirst true.
                                hideTutorial();
                                ((Main)getActivity()).toggleMapPanel(tag, true, null);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }

                YTextView txtV = new YTextView(getActivity(), "gill", 0);
                txtV.setText(getResources().getString(page == 1 ? R.string.setmsg12 : (page == 2 ? R.string.setmsg22 : (page == 3 ? R.string.setmsg32 : (page == 4 ? R.string.setmsg42 : (page == 5 ? R.string.setmsg52 : (page == 6 ? R.string.setmsg62 : (page == 7 ? R.string.setmsg72 : R.string.setmsg82))))))));
                txtV.setGravity(Gravity.CENTER);
                txtV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtV.setLineSpacing(0, 1.2f);
                LinearLayout.LayoutParams layoutParamsx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsx.setMargins(AppUtils.dpToPx(16, getActivity()), 0, AppUtils.dpToPx(16, getActivity()), 0);
                txtV.setLayoutParams(layoutParamsx);
                pageContent.addView(txtV);
                LinearLayout nextHolder = new LinearLayout(getActivity());
                nextHolder.setOrientation(LinearLayout.HORIZONTAL);
                nextHolder.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParamssp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamssp.setMargins(0, AppUtils.dpToPx(25, getActivity()), 0, AppUtils.dpToPx(25, getActivity()));
                nextHolder.setLayoutParams(layoutParamssp);
                pageContent.addView(nextHolder);
                // Only pages after the first get a previous arrow; both arrows change the shared
                // tutorialPage counter before rebuilding.
                if (page > 1) {
                    Button prevBtn = new Button(getActivity());
                    prevBtn.setBackground(getResources().getDrawable(R.drawable.prevcircle));
                    LinearLayout.LayoutParams laparams = new LinearLayout.LayoutParams(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(40, getActivity()));
                    laparams.setMargins(AppUtils.dpToPx(15, getActivity()), 0, AppUtils.dpToPx(15, getActivity()), 0);
                    prevBtn.setLayoutParams(laparams);
                    nextHolder.addView(prevBtn);
                    prevBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // tutorialPage is shared across pages, so each arrow moves one step
                            // from the page currently shown.
                            tutorialPage--;
                            showTutorialPage(tutorialPage, false);
                        }
                    });
                }
                Button nBtn = new Button(getActivity());
                nBtn.setBackground(getResources().getDrawable(R.drawable.nextcircle));
                LinearLayout.LayoutParams laparams = new LinearLayout.LayoutParams(AppUtils.dpToPx(40, getActivity()), AppUtils.dpToPx(40, getActivity()));
                laparams.setMargins(AppUtils.dpToPx(15, getActivity()), 0, AppUtils.dpToPx(15, getActivity()), 0);
                nBtn.setLayoutParams(laparams);
                nextHolder.addView(nBtn);
                nBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tutorialPage++;
                        showTutorialPage(tutorialPage, true);
                    }
                });

                // Going forward, the previous page slides left by one screen width while the new
                // one slides in from the right, and the old view is removed after the 400 ms
                // animation. Page 1 shown forward has no earlier page and appears without sliding.
                if (page > 1 && direction) {
                    final ScrollView bsv = (ScrollView) getView().findViewWithTag("sv" + (page - 1));
                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(bsv, "translationX", 0f, -slideDistance);
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(sv, "translationX", slideDistance, 0f);
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.setDuration(400);
                    animSet.play(anim1).with(anim2);
                    animSet.start();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tutorialHold.removeView(bsv);
                            } catch (Exception e) {
                            }
                        }
                    }, 400);
                } else {
                    // Going back mirrors this: the later page slides out to the right and the new
                    // one comes in from the left.
                    if (!direction) {
                        final ScrollView bsv = (ScrollView) getView().findViewWithTag("sv" + (page + 1));
                        ObjectAnimator anim1 = ObjectAnimator.ofFloat(bsv, "translationX", 0f, slideDistance);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(sv, "translationX", -slideDistance, 0f);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.setDuration(400);
                        animSet.play(anim1).with(anim2);
                        animSet.start();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tutorialHold.removeView(bsv);
                                } catch (Exception e) {
                                }
                            }
                        }, 400);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Records the Bluetooth state on Main and rebuilds the page for it on the main thread; does
     * nothing if handler has not been created yet.
     */
    public void onBleStateChanged(final boolean enabled) {
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((Main)getActivity()).bleEnabled = enabled;
                    if (!isPaused) {
                        // Clearing isScanning first forces setScanning(true) past its same-state
                        // guard, so animMode and the scan texts are rebuilt for the new Bluetooth
                        // state.
                        if (isScanning || tag == null) {
                            isScanning = false;
                            setScanning(true);
                        }
                        // With Bluetooth off, level 0 restores the plain background.
                        if (!((Main)getActivity()).bleEnabled) setBackgroundLevel(0);
                        refreshUi();
                    }
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Opens or closes the map panel. The location overlay choice and the highlighted user are
     * handed to Main before togglePanel(true) calls openSettingsTab, and Main's location-off
     * dialog is shown when location is disabled.
     */
    public void toggleMapPanel(boolean locationFirst, UserLocation pendingUser) {
        if (isPanelOpen && currentPanel.equals("map")) {
            togglePanel(false);
        }
        else {
            currentPanel = "map";
            ((Main)getActivity()).locationOverlay = locationFirst;
            ((Main)getActivity()).highlightedLocation = pendingUser;
            togglePanel(true);
            if (!((Main)getActivity()).isLocationEnabled()) ((Main)getActivity()).showLocationOffDialog();
        }
    }

    /**
     * Leaves the paused state, refreshes the card, restores the background and toolbar for an
     * existing tag, and then ends any search, open panel or open list.
     */
    public void resume() {
        isPaused = false;
        if (!viewsBound) return;
        isConnecting = false;
        refreshUi();
        if (tag != null) {
            // A tag with status 0 gets the plain background; any other status redraws from its
            // signal.
            if (tag.status == 0) setBackgroundLevel(0);
            else updateSignal();
            alertBtnContainer.setVisibility(tag != null && (tag.confirmedTagAlert != 0 || tag.confirmedPhoneAlert != 0) ? View.VISIBLE : View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }
        if (isFlashSearching) stopTagSearch();
        else if (isAddSearching) stopAddSearch();
        if (isPanelOpen) {
            togglePanel(false);
        }
        if (isListOpen) hideMenuList();
    }

    /**
     * Crossfades the page background to the image for a signal level. The level is a positive rssi
     * magnitude from updateSignal, and 0 means the plain background.
     */
    public void setBackgroundLevel(int rssi) {
        try {
            // Calls during a running crossfade or while paused are dropped; while scanning only 0
            // is accepted.
            if (isBgAnimating || isPaused) return;
            if (isScanning && (rssi != 0)) return;
            // Repeating the current nonzero level does nothing, while 0 is always applied again.
            if (bgLevel == rssi && rssi != 0) return;

            // 55 and 65 share the images for 50 and 60.
            if (rssi == 55) rssi = 50;
            else if (rssi == 65) rssi = 60;

            bgLevel = rssi;

            // Any level not matched below keeps bg_95; updateSignal clamps levels to 50 to 95, so
            // 95 lands here.
            int draw = R.drawable.bg_95;

            if (rssi == 0) draw = R.drawable.main_bg;
            else if (rssi == 50) draw = R.drawable.bg_50;
            else if (rssi == 60) draw = R.drawable.bg_60;
            else if (rssi == 70) draw = R.drawable.bg_70;
            else if (rssi == 75) draw = R.drawable.bg_75;
            else if (rssi == 80) draw = R.drawable.bg_80;
            else if (rssi == 85) draw = R.drawable.bg_85;

            // The new image is drawn on the bg2 overlay and faded in over 600 ms; after that the
            // container takes the same image and the overlay is hidden again, ready for the next
            // change.
            ImageView hold = (ImageView)getView().findViewById(R.id.bg2);
            hold.setVisibility(View.VISIBLE);
            hold.setBackgroundResource(draw);
            final int bgResId = draw;

            ObjectAnimator anim = ObjectAnimator.ofFloat(hold, "alpha", 0f, 1f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(600);
            anim.start();
            isBgAnimating = true;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        isBgAnimating = false;
                        ImageView hold = (ImageView)getView().findViewById(R.id.bg2);
                        hold.setAlpha(0);
                        yokyContainer.setBackgroundResource(bgResId);
                        hold.setVisibility(View.GONE);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters or leaves the scanning screen. A call asking for the state already in place returns
     * at once.
     */
    public void setScanning(boolean scanning) {
        try {
            if ((isScanning && scanning) || (!isScanning && !scanning)) return;
            isConnecting = false;

            // The top buttons and the animated layer are switched before isScanning changes; the
            // layer's 300 ms delay means it reads the animMode set below.
            animateTopButtons(scanning);
            toggleBgAnimLayer(scanning);

            if (scanning) {

                // Mode 2 is the scan animation with Bluetooth on and 1 with it off.
                animMode = ((Main)getActivity()).bleEnabled ? 2 : 1;
                if (tag != null) setBackgroundLevel(0);
                getView().findViewById(R.id.top_title).setVisibility(View.VISIBLE);
                currentPanel = "scan";
                // The no-tag button appears only on the scanning screen of a page without a tag.
                if (tag == null) getView().findViewById(R.id.notagbtn).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.top_title).setVisibility(View.GONE);
                getView().findViewById(R.id.notagbtn).setVisibility(View.GONE);
            }

            // The flag is set before the name, distance and card updates below, so they show the
            // scanning texts and hide the card.
            isScanning = scanning;

            updateNameText();
            updateDistanceText();
            animateTagCard(scanning);
            ((Main)getActivity()).startOrStopScan(scanning);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes an open panel from the handler queue, after any work already posted there.
     */
    public void closePanel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isPanelOpen) togglePanel(false);
                } catch (Exception e) {  }
            }
        });
    }

    /**
     * Fills the icon for the selected index and shows the outline for the others: 0 alerts, 1
     * tones, 2 map, 3 mode, 4 settings; -1 leaves all outlined.
     */
    public void updateBarIcons(int selected) {
        barAlertIcon.setImageDrawable(getResources().getDrawable(selected == 0 ? R.drawable.bellfill : R.drawable.bell));
        barTonesIcon.setImageDrawable(getResources().getDrawable(selected == 1 ? R.drawable.music_notefill : R.drawable.music_note));
        barLocIcon.setImageDrawable(getResources().getDrawable(selected == 2 ? R.drawable.nearfill : R.drawable.near));
        barModeIcon.setImageDrawable(getResources().getDrawable(selected == 3 ? R.drawable.runningfilled : R.drawable.running));
        barSettingIcon.setImageDrawable(getResources().getDrawable(selected == 4 ? R.drawable.settingsfill : R.drawable.settings));

    }

    /**
     * Opens or closes Main's settings panel for currentPanel. While a tag search or add search
     * runs, the call only ends that search and neither opens nor closes a panel.
     */
    public void togglePanel(boolean open) {
        if (isFlashSearching) stopTagSearch();
        else if (isAddSearching) stopAddSearch();
        else if (open) {
            ((Main) getActivity()).openSettingsTab(tagIndex, currentPanel);
            animateTopButtons(true);
            isPanelOpen = true;
            // Any currentPanel other than alerts, tones, map or mode highlights the settings icon.
            updateBarIcons(currentPanel.equals("alerts") ? 0 : (currentPanel.equals("tones") ? 1 : (currentPanel.equals("map") ? 2 : (currentPanel.equals("mode") ? 3 : 4))));
        } else {
            ((Main) getActivity()).hideSettingsPanel();
            animateTopButtons(false);
            isPanelOpen = false;
            updateBarIcons(-1);
            // After closing, the card is refreshed, which may also have been changed from the
            // panel.
            refreshUi();
        }
    }

    /**
     * View fields assigned in initViews and used by the update methods, which need initViews to
     * have run.
     */
    TextView tagNameView;
    TextView tagLocationView;
    TextView tagTimeView;
    TextView subtitleView;
    TextView alertBtnText;
    ImageView alertIcon;
    LinearLayout alertBtnContainer;
    TextView modeBtnView;
    TextView sharedByLabel;
    Button tagFrame;


    /**
     * Posts one full redraw of the card: status, distance, name, signal, time, shared label, alert
     * and mode buttons and the arrows. A page without a tag is switched to scanning.
     */
    public void refreshUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isPaused || getView() == null) return;
                    updateStatusText();
                    updateDistanceText();
                    updateNameText();
                    updateSignal();
                    updateTimeText();
                    updateSharedLabel();
                    // setScanning(true) returns at once when already scanning, so repeated
                    // refreshes of a page without a tag are cheap.
                    if (tag == null) {
                        setScanning(true);
                        alertBtnContainer.setVisibility(View.GONE);
                        modeBtnView.setVisibility(View.GONE);
                    } else {

                        alertBtnContainer.setVisibility((tag.confirmedTagAlert != 0 || tag.confirmedPhoneAlert != 0)  && !isScanning ? View.VISIBLE : View.GONE);
                        String stringStat = getResources().getString(tag.isMuted == 1 ? R.string.alertspaused : R.string.alertsactive);
                        // The text and icon are only rewritten when the muted state changed.
                        if (!alertBtnText.getText().toString().equals(stringStat)) {
                            alertBtnText.setText(stringStat);
                            alertIcon.setImageResource(tag.isMuted == 1 ? R.drawable.muted : R.drawable.unmuted);
                        }
                        // A battery between 1 and 5 wins over a nonzero mode, so the mode button
                        // shows the low-battery text first.
                        if (tag.battery < 6 && tag.battery > 0 && !isScanning) {
                            modeBtnView.setVisibility(View.VISIBLE);
                            modeBtnView.setText(getResources().getString(R.string.batlow));
                        } else if (tag.mode != 0 && !isScanning) {
                            modeBtnView.setVisibility(View.VISIBLE);
                            modeBtnView.setText(getResources().getString(R.string.pedomode));
                        } else modeBtnView.setVisibility(View.GONE);
                    }
                    prevBtn.setVisibility(tagIndex == 0 ? View.GONE : View.VISIBLE);
                    nextBtn.setVisibility(AppUtils.account.tags.size() == 0 || tagIndex >= (AppUtils.account.tags.size() - 1) ? View.GONE : View.VISIBLE);

                    // The menu button is hidden with fewer than 2 tags; this method never shows it
                    // again.
                    if (AppUtils.account.tags.size() < 2) topMenuBtn.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the subtitle: with Bluetooth on, status 0 shows connecting or searching and any other
     * status connected, followed by "(At street)" when Main knows the street; with Bluetooth off
     * it asks to turn it on.
     */
    public void updateStatusText() {
        try {
            if (isPaused || tag == null) return;
            String streetString = ((Main) getActivity()).currentLocationName;
            if (streetString == null) streetString = "";

            String string = "";
            if (((Main) getActivity()).bleEnabled) {
                if (tag.status == 0) string = getResources().getString(isConnecting ? R.string.connecting : R.string.searching);
                else string = getResources().getString(R.string.connected) + " " + (streetString.length() > 0 ? "(At " + streetString + ")" : "");
            } else string = getResources().getString(R.string.turnonble);

            // The text is only set when it differs from what is shown.
            if (!string.equals(subtitleView.getText().toString()))
                subtitleView.setText(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tutorial pages slide by the screen width taken from Main in onActivityCreated; the height
     * goes into slideDistanceAlt.
     */
    float slideDistance;
    float slideDistanceAlt;

    /**
     * Fills the location line. A disconnected tag or Bluetooth off shows the last address; a
     * connected tag shows a distance phrase chosen from rssi. While scanning the line shows a scan
     * or Bluetooth hint instead.
     */
    public void updateDistanceText() {
        try {
            String string = "";
            if ((tag != null && tag.status == 0) || !((Main) getActivity()).bleEnabled) {
                string = (tag != null && tag.lastAddress != null && tag.lastAddress.length() > 0) ? tag.lastAddress : "";
            } else if (tag != null) {
                tag.distanceText = "";
                // An rssi of 0 means no reading yet, so the line shows calculating and the tag's
                // distanceText stays empty.
                if (tag.rssi == 0) string = getResources().getString(R.string.calculating);
                else {
                    float rssiMagnitude = tag.rssi * -1;
                    // Bands by magnitude: -55 gives next to you (under 60), -75 a few steps (under
                    // 80), -85 feet1 (under 90) and -92 feet2.
                    string = getResources().getString(rssiMagnitude < 60 ? R.string.nexttoyou : (rssiMagnitude < 80 ? R.string.fewsteps : (rssiMagnitude < 90 ? R.string.feet1 : R.string.feet2)));
                    tag.distanceText = string;
                }
            }
            tagLocationView.setText(isScanning ? getResources().getString(((Main) getActivity()).bleEnabled ? R.string.shaketext : R.string.turnonble) : string);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the last-seen line from tag.lastLocationDate and, while the tag's status is 0,
     * schedules the next refresh.
     */
    public void updateTimeText() {
        try {
            if (isPaused) return;
            String timeText = "";
            tagTimeView.setVisibility(tag == null || tag.status == 1 || isScanning ? View.GONE : View.VISIBLE);
            if (tag != null) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date fromDate = new Date();
                double diff = 0;
                try {
                    Date someDate = sdf.parse(tag.lastLocationDate);
                    // whole seconds since the last location update
                    diff = ((new Date()).getTime() - someDate.getTime()) / 1000;

                    // Examples: 45 s gives minago; 80 s is 1.33 minutes, under 1.5, so oneminago;
                    // 420 s rounds to 7 minutes; 1400 s gives round(4.67) * 5 = 25 minutes; 5000 s
                    // rounds to 1 hour, under 5400 s, so hourago; 100000 s rounds to 1 day, under
                    // 129600 s, so dayago.
                    if (diff <= 60) timeText = getResources().getString(R.string.minago);
                    else if ((diff / 60) < 1.5) timeText = getResources().getString(R.string.oneminago);
                    else if ((diff / 60) < 10) {
                        long minutes = Math.round(diff / 60);
                        timeText = String.valueOf(minutes) + " " + getResources().getString(R.string.minsago);
                    } else if (diff < 3600) {
                        long minutes = Math.round(diff / 300) * 5;
                        timeText = getResources().getString(R.string.around) + " " + String.valueOf(minutes) + " " + getResources().getString(R.string.minsago);
                    } else if (diff < 86400) {
                        long hours = Math.round(diff / 3600);
                        timeText = getResources().getString(R.string.around) + " " + String.valueOf(hours) + " " + getResources().getString(diff < (3600 * 1.5) ? R.string.hourago : R.string.hoursago);
                    } else {
                        long days = Math.round(diff / (3600 * 24));
                        timeText = getResources().getString(R.string.around) + " " + String.valueOf(days) + " " + getResources().getString(diff < (3600 * 24 * 1.5) ? R.string.dayago : R.string.daysago);
                    }

                    tag.timeText = timeText;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (tag.tagId == 255) timeText = getResources().getString(R.string.tapforademo);
                    tag.timeText = "";
                }
                tagTimeView.setText(timeText);
                // The next refresh comes in one minute while the last fix is under an hour old,
                // and in 30 minutes after that.
                if (tag.status == 0) {
                    handler.postDelayed(timeUpdater, (diff / 60) < 60 ? 60000 : (30 * 60000));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While scanning the name line shows connecting or waiting with Bluetooth on and noble with it
     * off; otherwise it shows the tag's name, or a single space with no tag.
     */
    public void updateNameText() {
        try {
            tagNameView.setText(isScanning ? getResources().getString(((Main) getActivity()).bleEnabled ? (isConnecting ? R.string.connecting : R.string.waiting) : R.string.noble) : (tag == null ? " " : tag.name));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the rename dialog for this page's tag; the callbacks are stored in AppUtils before the
     * dialog opens, and either answer can lead to the tutorial for a first real tag.
     */
    public void showNameDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try    {
                    if (tag == null) return;
                    // A stored "showedTutorial" preference counts as the tutorial already shown.
                    String showed_tut = ((Main) getActivity()).prefs.getString("showedTutorial", null);
                    if (!tutorialShown && showed_tut != null) tutorialShown = true;

                    AppUtils.onPositive = new Callable() {
                        @Override
                        public JSONObject call() {
                            String name = AppUtils.inputText;
                            // Null or empty input leaves the name and everything else unchanged.
                            if (name == null || name.length() < 1) return null;

                            // Each space-separated word gets an upper-case first letter and empty
                            // words are dropped: "my  keys" splits into "my", "" and "keys" and
                            // becomes "My Keys".
                            String[] strArray = name.split(" ");
                            StringBuffer builder = new StringBuffer();
                            for (String token : strArray) {
                                char[] chars = token.trim().toCharArray();
                                if (chars.length == 0) continue;
                                chars[0] = Character.toUpperCase(chars[0]);
                                builder.append(new String(chars)).append(" ");
                            }
                            String formattedName = builder.toString().trim();

                            tag.name = formattedName;
                            refreshUi();
                            // The new name is marked for sync, the pager rebuilt around this tag's
                            // id, and the name sent through Main.
                            AppUtils.account.pendingSync = 1;
                            ((Main) getActivity()).pendingTagId = tag.tagId;
                            ((Main) getActivity()).refreshPager();
                            ((Main)getActivity()).sendTagName(tag);
                            // The tutorial runs once, and not for tagId 255; tutorialShown is set
                            // after sendTutorialShown.
                            if (tag.tagId != 255 && !tutorialShown) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTutorial();
                                        ((Main) getActivity()).sendTutorialShown();
                                        tutorialShown = true;
                                     }
                                });
                            }
                            return null;
                        }
                    };
                    // Cancelling still leads to the tutorial for a first real tag, so the tutorial
                    // does not depend on naming.
                    AppUtils.onNegative = new Callable() {
                        @Override
                        public JSONObject call() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (tag.tagId != 255 && !tutorialShown) {
                                            showTutorial();
                                            ((Main) getActivity()).sendTutorialShown();
                                            tutorialShown = true;
                                        }
                                    } catch (Exception e) { e.printStackTrace(); }
                                }
                            });
                            return null;
                        }
                    };
                    ((Main) getActivity()).showDialogWithText(R.string.nametitle, R.string.namemsg, R.string.save, R.string.cancel, R.string.namehint, null, "text");
                } catch (Exception e) { }
            }
        });
    }


    /**
     * Applies the tag's latest rssi to the background level, the distance line and, during a tag
     * search, the proximity meter.
     */
    public void updateSignal() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    isCurrentPage = (((Main) getActivity()).pager.getCurrentItem() == tagIndex);
                    if (tag == null || isScanning || tag.status != 1 || isPaused || !isCurrentPage) {
                        // A fragment that is not the current page asks Main to reset the tag's
                        // rssi and zeroes sessionCount instead of drawing.
                        if (!isCurrentPage && tag != null) {
                            ((Main) getActivity()).sendResetRssi(tag);
                            tag.sessionCount = 0;
                        }
                        return;
                    }
                    // Clamps rssi to -95..-50 and flips the sign to give a background level
                    // of 50..95.
                    int level = Math.max(-95, Math.min(-50, tag.rssi));
                    level *= -1;
                    // The distance line is refreshed from the same reading.
                    updateDistanceText();

                    // If there has been no RSSI reading within the last 60 s, the background falls back
                    // to level 0 and lastRssiAt is cleared.
                    if (tag.lastRssiAt == null || ((new Date()).getTime() - tag.lastRssiAt.getTime() > (60 * 1000))) {
                        level = 0;
                        tag.lastRssiAt = null;
                    }
                    // The level, 0 or 50 to 95, goes through setBackgroundLevel's crossfade and
                    // guards.
                    setBackgroundLevel(level);

                    if (isFlashSearching && bgAnimLayer != null) {
                        //Set Bar
                        double rssiMagnitude = Math.max(-95, Math.min(-50, tag.rssi)) * -1;
                        float rssiOffset = (float)(rssiMagnitude - 50);
                        float distance = (float)(Math.pow(10, (rssiOffset/21.6)));
                        distance = Math.min(distance, 120);
                        bgAnimLayer.setMeter((120 - distance)/120*100);
                    }
                    //End Set Bar
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Brings the page in line with a new tag state reported from outside: leaves scanning,
     * refreshes the card, and for status 0 resets the background and ends any search, while a
     * nonzero rssi redraws the signal.
     */
    public void syncTagState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try    {
                    if (isPaused) return;
                    isConnecting = false;
                    if (isScanning) setScanning(false);
                    refreshUi();
                    if (tag != null) {
                        if (tag.status == 0) {
                            setBackgroundLevel(0);
                            stopTagSearch();
                            stopAddSearch();
                        }
                        else if (tag.rssi != 0) updateSignal();

                        // For status 1 the time line is hidden, so its repeating refresh is
                        // removed.
                        if (tag.status == 1) {
                            try {
                                handler.removeCallbacks(timeUpdater);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) { }
            }
        });
    }

    /**
     * Time of the last accepted card tap, for the 500 ms tap filter.
     */
    Date lastClickTime;
    public void tapTagFrame() {
        // Taps less than 500 ms after the last accepted one are ignored.
        if (lastClickTime == null  || (new Date()).getTime() - lastClickTime.getTime() >= 500) {
            lastClickTime = new Date();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tag == null) return;  if (isFlashSearching) stopTagSearch(); else if (isAddSearching) stopAddSearch();
                        else if (tag.status != 1) {
                            ((Main) getActivity()).stopPhoneSound();
                            // For a disconnected tag, a tap stops the phone alarm, marks
                            // reportedRssi 1 and opens the map instead of searching.
                            tag.reportedRssi = 1;
                            toggleMapPanel(false, null);
                        } else {
                            // Starting a tag search swaps the top buttons, hides the card, shows
                            // the animated layer in mode 3 and asks Main to ring the tag with its
                            // search tone.
                            isFlashSearching = true; animateTopButtons(true); animateTagCard(true);
                            animMode = 3; toggleBgAnimLayer(true);
                            currentPanel = "tagsearch";
                            ((Main) getActivity()).sendPlaySoundOnTag(tag, tag.tagSearchTone, 90, 3);
                            // On devices with a camera flash, the flash cell takes the settings
                            // cell's place for the length of the search.
                            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                ((LinearLayout) barSettingIcon.getParent()).setVisibility(View.GONE);
                                ((LinearLayout) barFlashIcon.getParent()).setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) { }
                }
            });
        }
    }
    /**
     * Undoes tapTagFrame's tag search: restores the top buttons, card and layer, asks Main to stop
     * the tag's sound, swaps the bar cells back and turns off a lit torch. Does nothing when no
     * tag search runs.
     */
    public void stopTagSearch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFlashSearching) {
                        animateTopButtons(false);
                        animateTagCard(false);
                        toggleBgAnimLayer(false);
                        ((Main) getActivity()).sendStopSound(tag);
                        ((LinearLayout) barFlashIcon.getParent()).setVisibility(View.GONE);
                        ((LinearLayout) barSettingIcon.getParent()).setVisibility(View.VISIBLE);
                        if (isFlashOn) turnOffFlash();
                        isFlashSearching = false;
                    }
                } catch (Exception e) { }
            }
        });

    }

    /**
     * Starts the timed add search with animated-layer mode 4. It does nothing while scanning, and
     * a call during a running search ends that search instead of starting one.
     */
    public void startAddSearch() {
        try {
            if (isScanning) return;
            if (isFlashSearching) stopTagSearch();
            else if (isAddSearching) stopAddSearch();
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try   {
                            // An open panel or list is closed first and the start retried 500 ms
                            // later, after their closing animations.
                            if (isPanelOpen || isListOpen) {
                                togglePanel(false);
                                hideMenuList();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startAddSearch();
                                    }
                                }, 500);
                                return;
                            }
                            isAddSearching = true; animateTopButtons(true); animateTagCard(true);
                            toggleBgAnimLayer(true);
                            animMode = 4;
                            currentPanel = "tagsearch";
                            try {
                                // Any earlier timeout is removed before posting a new one, so only
                                // one 45 s timeout is pending.
                                handler.removeCallbacks(searchTimeout);
                            } catch (Exception e) { e.printStackTrace(); }
                            handler.postDelayed(searchTimeout, 45000);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        } catch (Exception e) { }
    }

    /**
     * Ends the add search: restores the card and layer, stops sound on the phone and the tag,
     * cancels the tag's notification and removes the pending timeout. Does nothing when no add
     * search runs.
     */
    public void stopAddSearch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try   {
                    if (isAddSearching) {
                        isAddSearching = false;
                        animateTopButtons(false);
                        animateTagCard(false);
                        toggleBgAnimLayer(false);
                        ((Main) getActivity()).stopPhoneSound();
                        ((Main) getActivity()).sendStopSound(tag);
                        try {
                            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            // The notification id is the tag id, negated for an unshared tag,
                            // minus 5555: tagId 7 unshared gives -7 - 5555 = -5562, shared gives 7
                            // - 5555 = -5548.
                            mNotificationManager.cancel(((tag.sharedBy != null ? 1 : -1) * tag.tagId) - 5555);
                        } catch (Exception e) { e.printStackTrace(); }
                        try {
                            handler.removeCallbacks(searchTimeout);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                } catch (Exception e) { }
            }
        });
    }


    /**
     * Creates handler, which every posting method needs, reads the slide distances from Main, then
     * binds the views and draws the card for the first time.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (!this.isAdded()) return;
        handler = new Handler();
        // Slide distances come from Main's screenWidth and screenHeight.
        slideDistance = ((Main)getActivity()).screenWidth;
        slideDistanceAlt = ((Main)getActivity()).screenHeight;
        initViews();
        refreshUi();
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
    }

    /**
     * Inflates the page and picks its tag. getArguments is null unless the page came from
     * newInstance, which would make the index read throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.yoky, container, false); //layout file corresponding to this fragment
        tagIndex = this.getArguments().getInt("index");



        // The flags are cleared on every new view hierarchy so the fresh views start in the
        // resting state and initViews binds them again.
        viewsBound = false;
        isPaused = false;
        isScanning = false;
        isMenuRotated = false;
        isFlashSearching = false;
        isAddSearching = false;
        isPanelOpen = false;
        isFlashOn = false;


        // An index outside the account's tag list leaves tag unchanged, which on a new fragment is
        // null and so shows the scanning screen.
        if (AppUtils.account == null || AppUtils.account.tags == null || tagIndex >= AppUtils.account.tags.size()) {

        } else {
            tag = AppUtils.account.tags.get(tagIndex);
        }


        return view;
    }

    /**
     * A tap closes only when alerts is the open panel, and otherwise switches to alerts and opens.
     */
    public void toggleAlertsPanel() {
        if (isPanelOpen && currentPanel.equals("alerts")) {
            togglePanel(false);
        }
        else {
            currentPanel = "alerts";
            togglePanel(true);
        }
    }

    /**
     * Used by the bar's mode cell and by the card's mode button when the battery is not low.
     */
    public void toggleModePanel() {
        if (isPanelOpen && currentPanel.equals("mode")) {
            togglePanel(false);
        }
        else {
            currentPanel = "mode";
            togglePanel(true);
        }
    }

    /**
     * When the open panel is the mode panel, closes it and opens it again 500 ms later so it is
     * rebuilt. Does nothing with no open panel or a tag in mode 0.
     */
    public void reopenModePanel() {
        if (!isPanelOpen) return;
        if (tag.mode == 0) return;
        toggleModePanel();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    toggleModePanel();
                } catch (Exception e) { e.printStackTrace(); }
            }
        }, 500);

    }

    /**
     * Container for the tutorial pages, looked up in showTutorial.
     */
    RelativeLayout tutorialHold;

    /**
     * Current tutorial page, from 1 to 8; showTutorial resets it to 1.
     */
    int tutorialPage = 1;

    /**
     * Shows the tutorial container and builds page 1 without a slide.
     */
    public void showTutorial() {
        try {
            tutorialHold = (RelativeLayout) getView().findViewById(R.id.tutorialHold);
            tutorialHold.setVisibility(View.VISIBLE);
            tutorialPage = 1;
            showTutorialPage(tutorialPage, true);
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Hides the tutorial and removes every page view added after the container's first child, so
     * the next showTutorial starts from an empty holder.
     */
    public void hideTutorial() {
        try {
            tutorialHold.setVisibility(View.GONE);
            while (tutorialHold.getChildCount() > 1) {
                tutorialHold.removeViewAt(1);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
