/*
 * Builds a settings list for one tag from AppUtils.account, and rewrites the tag's alert values
 * when the user picks from a dialog. onCreateView resolves the tag from the index argument, and
 * onActivityCreated creates the handler and calls populateAlerts. populateAlerts draws a header
 * and three rows per section and stores each row's section and row number in its view tag as
 * "section_row". A click decodes that string, places callbacks in the shared AppUtils fields and
 * asks Main to show a dialog. The callbacks edit the tag or its per-location settings, send the
 * tag through Main and redraw, clearing alertsLoaded first so the redraw is not skipped.
 */
package io.renlatra.tag.frags.views;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.UserLocation;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows and edits the alert settings of one tag: first its global settings, then one section per
 * saved location. Choices come back through InfoDialog-style callbacks in AppUtils.onPositive etc.,
 * and changes are pushed with Main.sendAlerts.
 */
public class AlertsFragment extends Fragment {
	/**
	 * Position of the tag in AppUtils.account.tags, read back from the arguments in onCreateView.
	 */
	int index;
	/**
	 * Resolved in onCreateView; the callbacks below change this shared object in place before
	 * sending it.
	 */
	public TagDevice tag;
	/**
	 * Created on the main thread in onActivityCreated; posted work runs only after the current
	 * click handler has returned.
	 */
	Handler handler;
	float screenHeight;
	float screenWidth;
	/**
	 * Set when the user chooses to view a location on the map from its header dialog.
	 */
	UserLocation selectedLocation;
	/**
	 * Guards populateAlerts against drawing twice; set true after a full build and cleared in
	 * onCreateView and before every deliberate redraw.
	 */
	private boolean alertsLoaded = false;

	/**
	 * Keeps the index in the arguments bundle, so it is available again when the system recreates
	 * the fragment.
	 */
	public static final AlertsFragment newInstance(int index){
		AlertsFragment f = new AlertsFragment();
		Bundle args = new Bundle(1);
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	/**
	 * Rebuilds the list from scratch. For each section it looks up that location's AlertSettings
	 * by locId and shows them, or falls back to the tag-wide values when the location has none. If
	 * anything throws partway, the rows added so far stay and alertsLoaded stays false, so the
	 * next call clears the list and rebuilds it.
	 */
	private void populateAlerts(){
		try{
			// tag is null when index was out of range, and then nothing is drawn.
			if(tag != null && !alertsLoaded){
				final LinearLayout settingsContainer = (LinearLayout)getView().findViewById(R.id.alertsCon);
				// Clearing first keeps a redraw from stacking a second copy of every section.
				settingsContainer.removeAllViews();
				// index -1 is the global section, the others are the saved locations
				for(int i = -1; i < AppUtils.account.locations.size(); i++){
					// For the global section this blank object is never read.
					UserLocation loc = new UserLocation();
					if(i >= 0)
						loc = AppUtils.account.locations.get(i);
					TextView tv = (TextView)getActivity().getLayoutInflater().inflate(R.layout.textview_settings_title, settingsContainer, false);
					tv.setText(i < 0 ? getResources().getString(R.string.globalalerts) : getResources().getString(R.string.at) + " " + loc.locName.toUpperCase());
					settingsContainer.addView(tv);
					// Default used when no per-location entry matches; locSettingExists decides
					// whether these values or the tag's own values are shown.
					AlertSettings curSettings = new AlertSettings();
					boolean locSettingExists = false;
					if(i >= 0)
						for(int j = 0; j < tag.locationSettings.size(); j++)
							if(tag.locationSettings.get(j).locId == loc.locId){
								curSettings = tag.locationSettings.get(j);
								locSettingExists = true;
								break;
							}
					if(i >= 0){
						// Header rows use row -1, so the location at index 2 gets "2_-1"; the
						// global header gets no tag and no click handler.
						tv.setTag(i + "_-1");
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final String viewTag = view.getTag().toString();
								final String[] idParts = viewTag.split("_");
								final Integer position = Integer.parseInt(idParts[0]);
								final Integer category = Integer.parseInt(idParts[1]);
								if(position != null && category != null){
									// onPositive and onPositive2 back the first and second
									// action labels passed below (view on map, delete).
									AppUtils.onPositive = new Callable() {
										public JSONObject execute() {
											// The location index from the view tag is looked up in
											// the account's list when the button is pressed, not
											// when the row was drawn.
											selectedLocation = AppUtils.account.locations.get(position);
											((Main)getActivity()).toggleMapPanel(tag, false, selectedLocation);
											return null;
										}

										@Override
										public Object call() {
											return execute();
										}
									};
									AppUtils.onPositive2 = new Callable() {
										public JSONObject execute() {
											((Main)getActivity()).sendDeleteLocation(AppUtils.account.locations.get(position), tag);
											removeLocation(AppUtils.account.locations.get(position));
											// The redraw runs 200 ms later on the handler;
											// alertsLoaded must be cleared first or populateAlerts
											// would return without drawing.
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													try{
														alertsLoaded = false;
														populateAlerts();
													} catch(Exception e){

													}
												}
											}, 200);
											return null;
										}

										@Override
										public Object call() {
											return execute();
										}
									};
									((Main)getActivity()).showDialogThreeButtons(R.string.safelocopts, R.string.safelocoptsmsg, R.string.viewonmap, R.string.delete, R.string.cancel);}
							}
						});
					}
					// Row 0 is the alert mode, row 1 the volume and row 2 the duration; j becomes
					// the category that onItemPicked reads back.
					for(int j = 0; j < 3; j++){
						TextView tv2 = (TextView)getActivity().getLayoutInflater().inflate(R.layout.textview_settings_line2, settingsContainer, false);
						if(j == 0){
							// Mapping: tag and phone on gives a10, tag only gives a11, phone only
							// gives a12, neither gives a13. This matches the option indexes 0..3
							// handled in onItemPicked.
							tv2.setText(getResources().getString(locSettingExists ? (curSettings.tagAlert == 1 ? (curSettings.phoneAlert == 1 ? R.string.a10 : R.string.a11) : (curSettings.phoneAlert == 1 ? R.string.a12 : R.string.a13)) : (tag.tagAlert == 1 ? (tag.phoneAlert == 1 ? R.string.a10 : R.string.a11) : (tag.phoneAlert == 1 ? R.string.a12 : R.string.a13))));
						} else if(j == 1){//Alert Volume
							// Volume 1 shows a20, 2 shows a21 and any other value a22, the reverse
							// of the option-to-volume mapping in onItemPicked.
							tv2.setText(getResources().getString(locSettingExists ? (curSettings.alertVolume == 1 ? R.string.a20 : (curSettings.alertVolume == 2 ? R.string.a21 : R.string.a22)) : (tag.alertVolume == 1 ? R.string.a20 : (tag.alertVolume == 2 ? R.string.a21 : R.string.a22))));
							// Volume and duration rows are hidden when the settings in effect turn
							// off both tag and phone alerts.
							if((locSettingExists && curSettings.tagAlert == 0 && curSettings.phoneAlert == 0) || (!locSettingExists && tag.tagAlert == 0 && tag.phoneAlert == 0))
								tv2.setVisibility(View.GONE);
						} else {//Alert Duration
							// Durations 5, 10 and 20 map to a30, a31 and a32; any other value,
							// such as 30, shows a33.
							tv2.setText(getResources().getString(locSettingExists ? (curSettings.alertDuration == 5 ? R.string.a30 : (curSettings.alertDuration == 10 ? R.string.a31 : (curSettings.alertDuration == 20 ? R.string.a32 : R.string.a33))) : (tag.alertDuration == 5 ? R.string.a30 : (tag.alertDuration == 10 ? R.string.a31 : (tag.alertDuration == 20 ? R.string.a32 : R.string.a33)))));
							if((locSettingExists && curSettings.tagAlert == 0 && curSettings.phoneAlert == 0) || (!locSettingExists && tag.tagAlert == 0 && tag.phoneAlert == 0))
								tv2.setVisibility(View.GONE);
						}
						// The second location's volume row gets "1_1" and the global alert-mode
						// row gets "-1_0".
						tv2.setTag(i + "_" + j);
						settingsContainer.addView(tv2);
						tv2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final String viewTag = view.getTag().toString();
								// Splitting "-1_0" gives position -1 and category 0, so the global
								// section decodes the same way as the locations.
								final String[] idParts = viewTag.split("_");
								final Integer position = Integer.parseInt(idParts[0]);
								final Integer category = Integer.parseInt(idParts[1]);
								if(position != null && category != null){
									// For a location row, the list dialog's confirm button carries
									// the delete label, and this callback deletes that location
									// the same way the header dialog does.
									AppUtils.onPositive = new Callable() {
										public JSONObject execute() {
											try{
												((Main)getActivity()).sendDeleteLocation(AppUtils.account.locations.get(position), tag);
												removeLocation(AppUtils.account.locations.get(position));
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														try{
															alertsLoaded = false;
															populateAlerts();
														} catch(Exception e){

														}
													}
												}, 200);
											} catch(Exception e){

											}
											return null;
										}

										@Override
										public Object call() {
											return execute();
										}
									};
									// Runs when a list row is picked. The work is posted to the
									// handler and reads the picked index from
									// AppUtils.pickedIndex.
									AppUtils.onItemPicked = new Callable() {
										public JSONObject execute() {
											// The index is copied at once, before the work is
											// posted, so the value used is the one this pick set.
											final int option = AppUtils.pickedIndex;
											handler.post(new Runnable() {
												@Override
												public void run() {
													try{
														UserLocation loc = (position < 0) ? null : AppUtils.account.locations.get(position);
														AlertSettings curSettings = new AlertSettings();
														boolean locSettingExists = false;
														// The position >= 0 check in the loop condition
														// skips the search for the global section, where loc
														// is null.
														for(int j = 0; j < tag.locationSettings.size() && position >= 0; j++)
															if(tag.locationSettings.get(j).locId == loc.locId){
																curSettings = tag.locationSettings.get(j);
																locSettingExists = true;
																break;
															}
														// A location without its own settings gets a new
														// entry seeded from the tag-wide values and appended
														// to the tag, so only the edited field differs from
														// the global settings.
														if(!locSettingExists && position >= 0){
															curSettings = new AlertSettings();
															curSettings.locId = loc.locId;
															curSettings.tagAlert = tag.tagAlert;
															curSettings.phoneAlert = tag.phoneAlert;
															curSettings.alertDuration = tag.alertDuration;
															curSettings.alertVolume = tag.alertVolume;
															tag.locationSettings.add(curSettings);
														}
														// Null here sends the edit to the tag's own fields.
														if(position < 0)
															curSettings = null;
														if(category == 0){//Alert Settings
															if(curSettings == null){
																// Picking option 2 (phone only) gives tagAlert 0 and
																// phoneAlert 1; option 3 turns both off.
																tag.tagAlert = ((option == 0 || option == 1) ? 1 : 0);
																tag.phoneAlert = ((option == 0 || option == 2) ? 1 : 0);
															} else {
																curSettings.tagAlert = ((option == 0 || option == 1) ? 1 : 0);
																curSettings.phoneAlert = ((option == 0 || option == 2) ? 1 : 0);
															}
														} else if(category == 1){//Alert Volume
															// Options 0, 1 and 2 become volumes 1, 2 and 3.
															if(curSettings == null)
																tag.alertVolume = (option == 0 ? 1 : (option == 1 ? 2 : 3));
															else
																curSettings.alertVolume = (option == 0 ? 1 : (option == 1 ? 2 : 3));
														} else if(category == 2){//Alert Duration
															// Options 0, 1, 2 and 3 become 5, 10, 20 and 30; any
															// index above 2 gives 30.
															if(curSettings == null)
																tag.alertDuration = (option == 0 ? 5 : (option == 1 ? 10 : (option == 2 ? 20 : 30)));
															else
																curSettings.alertDuration = (option == 0 ? 5 : (option == 1 ? 10 : (option == 2 ? 20 : 30)));
														}
														((Main)getActivity()).sendAlerts(tag);
														// The list is redrawn after sending, so the volume
														// and duration rows appear or disappear when the
														// alert mode changes.
														alertsLoaded = false;
														populateAlerts();
													} catch(Exception e){

													}
												}
											});
											return null;
										}

										@Override
										public Object call() {
											return execute();
										}
									};
									// The list order must match the option mappings in
									// onItemPicked.
									JSONArray showArray = new JSONArray();
									// Categories 0 and 2 offer four choices and category 1 offers
									// three; the second label is null for the global section.
									try {
										if(category == 0){
											showArray.put(getResources().getString(R.string.a10));
											showArray.put(getResources().getString(R.string.a11));
											showArray.put(getResources().getString(R.string.a12));
											showArray.put(getResources().getString(R.string.a13));
											((Main)getActivity()).showListDialog(R.string.changesetting, position < 0 ? null : R.string.deleteloctit, R.string.cancel, showArray.toString());
										} else if(category == 1){
											showArray.put(getResources().getString(R.string.a20));
											showArray.put(getResources().getString(R.string.a21));
											showArray.put(getResources().getString(R.string.a22));
											((Main)getActivity()).showListDialog(R.string.changesetting, position < 0 ? null : R.string.deleteloctit, R.string.cancel, showArray.toString());
										} else{
											showArray.put(getResources().getString(R.string.a30));
											showArray.put(getResources().getString(R.string.a31));
											showArray.put(getResources().getString(R.string.a32));
											showArray.put(getResources().getString(R.string.a33));
											((Main)getActivity()).showListDialog(R.string.changesetting, position < 0 ? null : R.string.deleteloctit, R.string.cancel, showArray.toString());
										}
									} catch(Exception e){

									}
								}
							}
						});
					}
				}
				// Set only after every section has been added.
				alertsLoaded = true;
			}
		} catch(Exception e){

		}
	}

	/**
	 * Removes this location's settings from every tag, then the first location with the same
	 * locId.
	 */
	private void removeLocation(UserLocation location){
		try{
			for(int i = 0; i < AppUtils.account.tags.size(); i++){
				TagDevice tag = AppUtils.account.tags.get(i);
				if(tag != null && tag.locationSettings.size() >= 1){
					// Stepping j back after a removal rechecks the element that slid into its
					// place: with locIds 7, 7, 3 and location 7, both 7 entries go and 3 stays.
					for(int j = 0; j < tag.locationSettings.size(); j++){
						if(tag.locationSettings.get(j).locId == location.locId)
							tag.locationSettings.remove(j--);
					}
				}
			}
			// Only the first location with that locId is removed, after every tag's matching
			// settings are gone.
			for(int i = 0; i < AppUtils.account.locations.size(); i++){
				if(AppUtils.account.locations.get(i).locId == location.locId){
					AppUtils.account.locations.remove(i);
					break;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips setup when the fragment is not attached, because every call below casts
		// getActivity() to Main.
		if(this.isAdded()){
			// A Handler built with no arguments binds to this thread's looper, here the main one,
			// so posted redraws touch views on the UI thread.
			handler = new Handler();
            screenWidth = ((Main)getActivity()).screenWidth;
            screenHeight = ((Main)getActivity()).screenHeight;
			// Adding a location opens the map panel in add mode with no location selected.
			getView().findViewById(R.id.addsafeloc).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Main)getActivity()).toggleMapPanel(tag, true, null);
				}
			});
			// The first draw happens here rather than in onCreateView because populateAlerts needs
			// getView().
			populateAlerts();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.s_alerts, container, false);
		// A new view has no alerts drawn yet.
		alertsLoaded = false;
		// An out-of-range index leaves tag null.
		index = getArguments().getInt("index");
		// A missing account or tag list also leaves tag null.
		if(AppUtils.account != null && AppUtils.account.tags != null && index < AppUtils.account.tags.size())
			tag = AppUtils.account.tags.get(index);
		return layout;
	}
}
