/*
 * Lets the user pick four tones for one tag: a tag-side alert and search tone, stored as 1-based
 * positions in tagToneNames, and a phone-side alert and search tone, stored as keys from
 * phoneToneKeys. onCreateView finds the tag by the "index" argument, then onActivityCreated
 * creates the Handler, reads the screen size and calls setupViews, which wires listeners only when
 * a tag was found. Tapping a tone slot sets secondSlot and builds a selection list; tapping a row
 * previews the sound and records selectedIndex. Save writes the choice into the tag, refreshes the
 * labels and passes the tag to the activity. Two top tabs switch mode between the tag and phone
 * panels and slide an indicator.
 */
package io.renlatra.tag.frags.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;

import java.util.ArrayList;
import java.util.Arrays;

public class TagToneFragment extends Fragment{
	
	public TagDevice tag;
	/**
	 * The position is stored under "index" and read back in onCreateView to look up the tag in the
	 * account's tag list.
	 */
	public static final TagToneFragment newInstance(int index){
		TagToneFragment f = new TagToneFragment();
		Bundle args = new Bundle(1);
		args.putInt("index",index);
		f.setArguments(args);
		return f;
	}
	
	float screenWidth;
	float screenHeight;
	int index;
	int mode = 0;//0 is tag alert, 1 is phone alert
	boolean unusedFlag = false;
	Handler handler;
	/**
	 * Row picked in the open selection list, or null when no row has been tapped since the list
	 * was built; save changes nothing while it is null.
	 */
	Integer selectedIndex;
	View topIndicator;
	/**
	 * False means the first slot (alert tone), true the second (search tone); each slot listener
	 * sets it before building a list, and both list builders and save read it.
	 */
	boolean secondSlot = false;
	
	
	//tag view references
	TextView tagTone1View;
	TextView tagTone2View;
	//phone alert view refs
	TextView phoneTone1View;
	TextView phoneTone2View;
	
	
	/**
	 * Tag tones are stored 1-based, so a stored tagAlertTone of 3 is shown as the third name here.
	 */
	ArrayList<String>tagToneNames= new ArrayList<String>(Arrays.asList("One monotone","Chime","Find me","Catch me","Where are you","Violent"));
	ArrayList<String>phoneToneNames= new ArrayList<String>(Arrays.asList("One monotone","Chime","Bells","Sunny","Marimba","Game loop","Progressive","Space","Moving"));
	/**
	 * Parallel to phoneToneNames by position: the key at i is stored on the tag and sent, and the
	 * name at i is shown.
	 */
	ArrayList<String>phoneToneKeys= new ArrayList<String>(Arrays.asList("monotone","chime","calmbells","bright","marimba","gameloop","progressive","space","sunlight"));
	
	
	
	
	private void setupViews() {
		if(tag!=null){
		tagTone1View = (TextView)getView().findViewById(R.id.tt1);
		getView().findViewById(R.id.tt1hold).setOnClickListener(tagTone1Listener);
		tagTone2View = (TextView)getView().findViewById(R.id.tt2);
		getView().findViewById(R.id.tt2hold).setOnClickListener(tagTone2Listener);
		phoneTone1View = (TextView)getView().findViewById(R.id.tp1);
		getView().findViewById(R.id.tp1hold).setOnClickListener(phoneTone1Listener);
		phoneTone2View = (TextView)getView().findViewById(R.id.tp2);
		getView().findViewById(R.id.tp2hold).setOnClickListener(phoneTone2Listener);

		topIndicator = getView().findViewById(R.id.top_indicator);
		RelativeLayout.LayoutParams topLp = (RelativeLayout.LayoutParams)topIndicator.getLayoutParams();
		// The indicator covers one half of the screen, and the tab animations slide it by that
		// same half width.
		topLp.width = (int)(screenWidth/2.0f);
		
		//switch modes
		getView().findViewById(R.id.topTag).setOnClickListener(new OnClickListener(){public void onClick(View v) {//tag mode
			if(mode!=0){
				mode = 0;
				//set visibilities
				getView().findViewById(R.id.phonecon).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.selectionCon).setVisibility(View.GONE);
				getView().findViewById(R.id.savetone).setVisibility(View.GONE);

				//run animations
				ObjectAnimator lineAnimator = ObjectAnimator.ofFloat(topIndicator, "translationX", screenWidth/2.0f,0);
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView().findViewById(R.id.phonecon), "alpha", 1,0);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(400);
				animatorSet.play(lineAnimator).with(animator);
				animatorSet.start();
				// Swaps in the tag panel once the 400 ms fade has ended; any exception raised here
				// is ignored.
				handler.postDelayed(new Runnable(){public void run() {
					try{
						LinearLayout con = (LinearLayout) getView().findViewById(R.id.tagcon); 
						con.setVisibility(View.VISIBLE);
						ObjectAnimator animator = ObjectAnimator.ofFloat(con, "alpha", 0,1);
						animator.setDuration(200);
						animator.start();
						getView().findViewById(R.id.phonecon).setVisibility(View.GONE);
					}catch(Exception ee){
						
					}
				}},400);
			}
		}});
		
		getView().findViewById(R.id.topPhone).setOnClickListener(new OnClickListener(){public void onClick(View v) {//phone mode
			if(mode!=1){
				mode = 1;
				//set visibilities
				getView().findViewById(R.id.tagcon).setVisibility(View.GONE);
				getView().findViewById(R.id.selectionCon).setVisibility(View.GONE);
				getView().findViewById(R.id.savetone).setVisibility(View.GONE);


				//run animations
				ObjectAnimator lineAnimator = ObjectAnimator.ofFloat(topIndicator, "translationX", 0,screenWidth/2.0f);
				ObjectAnimator animator = ObjectAnimator.ofFloat(getView().findViewById(R.id.tagcon), "alpha", 1,0);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(400);
				animatorSet.play(lineAnimator).with(animator);
				animatorSet.start();
				handler.postDelayed(new Runnable(){public void run() {
					try{
					LinearLayout con = (LinearLayout) getView().findViewById(R.id.phonecon); 
					con.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(con, "alpha", 0,1);
					animator.setDuration(200);
					animator.start();
					getView().findViewById(R.id.tagcon).setVisibility(View.GONE);
					}catch(Exception ee){
						
					}
				}},400);
			}
		}});
		
		//save the selection and return to the tone overview
		getView().findViewById(R.id.savetone).setOnClickListener(new OnClickListener(){public void onClick(View v) {
			// selectedIndex is 0-based: tag tones store it plus one and phone tones store the key
			// at that position, so index 2 saves tone 3 on the tag side or "calmbells" on the
			// phone side.
			if(selectedIndex!=null){//selection has been made
				if(mode==0){//tag
					if(secondSlot){
						tag.tagSearchTone = selectedIndex+1;
					}else{
						tag.tagAlertTone = selectedIndex+1;
					}
					//stop sound if playing
					((Main)getActivity()).stopPhoneSound();
				}else{//phone
					if(secondSlot){
						tag.phoneSearchTone = phoneToneKeys.get(selectedIndex);
					}else{
						tag.phoneAlertTone = phoneToneKeys.get(selectedIndex);
					}
					//stop sound if playing
					((Main)getActivity()).stopPhoneSound();
				}
				// The labels are refreshed from the fields just written, and then the whole tag is
				// handed to the activity.
				updateLabels();
				((Main)getActivity()).sendTones(tag);
			}
			//hide selection list
			getView().findViewById(R.id.selectionCon).setVisibility(View.GONE);
			getView().findViewById(R.id.savetone).setVisibility(View.GONE);
			((TextView)getView().findViewById(R.id.getStartedTitle)).setText(getResources().getString(R.string.tones));
			getView().findViewById(mode==0?R.id.tagcon:R.id.phonecon).setVisibility(View.VISIBLE);
		}});
		
		updateLabels();
		}
	}
	
	private void updateLabels(){
		// Posted to the handler, so the labels change after the current work on its queue
		// finishes; an exception, such as from a tag tone of 0 giving get(-1), is swallowed and
		// leaves the remaining labels unchanged.
		handler.post(new Runnable(){public void run() {
			try{
				tagTone1View.setText(tagToneNames.get(tag.tagAlertTone-1));
				tagTone2View.setText(tagToneNames.get(tag.tagSearchTone-1));
				// A stored key that is not in phoneToneKeys gives -1, and that label keeps its
				// previous text.
				int index = phoneToneKeys.indexOf(tag.phoneAlertTone);
				if(index>=0)phoneTone1View.setText(phoneToneNames.get(index));
				index = phoneToneKeys.indexOf(tag.phoneSearchTone);
				if(index>=0)phoneTone2View.setText(phoneToneNames.get(index));
			}catch(Exception ee){
				
			}
		}});
		
	}
	private void showTagToneList() {
		try{
		((TextView)getView().findViewById(R.id.getStartedTitle)).setText(getResources().getString(R.string.selectsound));
		LinearLayout con = (LinearLayout) getView().findViewById(R.id.selectionCon);
		// Rows from an earlier opening are removed so that the list matches the slot that was just
		// chosen.
		con.removeAllViews();
		con.setVisibility(View.VISIBLE);
		// Cleared so that saving without tapping a row changes nothing.
		selectedIndex = null;
		getView().findViewById(R.id.savetone).setVisibility(View.VISIBLE);
		
		for(int i = 0;i<tagToneNames.size();i++){//create a row for each tone
			RelativeLayout line = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.selection_line, con, false);
			((TextView)line.getChildAt(0)).setText(tagToneNames.get(i));
			// The check mark starts on the tone already stored for the chosen slot.
			if(!secondSlot&&tag.tagAlertTone==i+1)line.getChildAt(1).setVisibility(View.VISIBLE);
			if(secondSlot&&tag.tagSearchTone==i+1)line.getChildAt(1).setVisibility(View.VISIBLE);
			// Each row keeps its position as its view tag, and the click handler reads it back.
			line.setTag(i);
			line.setOnClickListener(new OnClickListener(){public void onClick(View v) {
				RelativeLayout l = (RelativeLayout)v;
				try{
					Integer toneIndex = Integer.parseInt(l.getTag().toString());
					selectedIndex = toneIndex;
					
					//play sound
					((Main)getActivity()).sendPlaySoundOnTag(tag, toneIndex+1, 10,2);
					
					//show the checkmark on the selected row only
					LinearLayout con = (LinearLayout) getView().findViewById(R.id.selectionCon);
					// A child's position equals its tone index because the rows were added in list
					// order after the container was cleared.
					for(int i = 0;i<con.getChildCount();i++){
						((RelativeLayout)con.getChildAt(i)).getChildAt(1).setVisibility(i==toneIndex?View.VISIBLE:View.GONE);
					}
				}catch(Exception ee){
					
				}
			}});
			con.addView(line);
		}//end tone list
		
		// The tag panel stays hidden while the list is shown; save makes it visible again.
		getView().findViewById(R.id.tagcon).setVisibility(View.GONE);
		
		}catch(Exception ee){
			
		}
	}
	
	
	private void showPhoneToneList() {
		try{
			((TextView)getView().findViewById(R.id.getStartedTitle)).setText(getResources().getString(R.string.selectsound));
			LinearLayout con = (LinearLayout) getView().findViewById(R.id.selectionCon);
			con.removeAllViews();
			con.setVisibility(View.VISIBLE);
			selectedIndex = null;
			getView().findViewById(R.id.savetone).setVisibility(View.VISIBLE);
			
			for(int i = 0;i<phoneToneNames.size();i++){//create a row for each tone
				RelativeLayout line = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.selection_line, con, false);
				((TextView)line.getChildAt(0)).setText(phoneToneNames.get(i));
				// The stored key is compared with each row's key to place the starting check mark.
				if(!secondSlot&&tag.phoneAlertTone.equals(phoneToneKeys.get(i)))line.getChildAt(1).setVisibility(View.VISIBLE);
				if(secondSlot&&tag.phoneSearchTone.equals(phoneToneKeys.get(i)))line.getChildAt(1).setVisibility(View.VISIBLE);
				line.setTag(i);
				line.setOnClickListener(new OnClickListener(){public void onClick(View v) {
					RelativeLayout l = (RelativeLayout)v;
					try{
						Integer toneIndex = Integer.parseInt(l.getTag().toString());
						selectedIndex = toneIndex;
						
						//play sound
							((Main)getActivity()).sendPlaySoundOnPhone(phoneToneKeys.get(toneIndex),10,tag);
						
						//show the checkmark on the selected row only
						LinearLayout con = (LinearLayout) getView().findViewById(R.id.selectionCon);
						for(int i = 0;i<con.getChildCount();i++){
							((RelativeLayout)con.getChildAt(i)).getChildAt(1).setVisibility(i==toneIndex?View.VISIBLE:View.GONE);
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}
				}});
				con.addView(line);
			}//end tone list
			
			// The phone panel stays hidden while the list is shown; save makes it visible again.
			getView().findViewById(R.id.phonecon).setVisibility(View.GONE);
			
			}catch(Exception ee){
				
			}
	}
	
	/**
	 * Each slot listener sets secondSlot before building the list, because the list's check marks
	 * and the later save depend on it.
	 */
	private OnClickListener tagTone1Listener = new OnClickListener(){public void onClick(View v) {
		secondSlot = false;
		showTagToneList();
	}};
	private OnClickListener tagTone2Listener = new OnClickListener(){public void onClick(View v) {
		secondSlot = true;
		showTagToneList();
	}};
	private OnClickListener phoneTone1Listener = new OnClickListener(){public void onClick(View v) {
		secondSlot = false;
		showPhoneToneList();
	}};
	private OnClickListener phoneTone2Listener = new OnClickListener(){public void onClick(View v) {
		secondSlot = true;
		showPhoneToneList();
	}};
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler is created before setupViews because updateLabels, called at the end of
		// setup, posts to it.
		if(isAdded()){
			handler = new Handler();
			screenWidth = ((Main)getActivity()).screenWidth;
			screenHeight = ((Main)getActivity()).screenHeight;
			setupViews();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.s_tones, container,false);
		// tag stays null when there is no account or tag list, or when the index is past the end,
		// and setupViews then wires nothing.
		index = getArguments().getInt("index");
		if(AppUtils.account!=null&&AppUtils.account.tags!=null){
			if(index<AppUtils.account.tags.size())tag = AppUtils.account.tags.get(index);
		}
		
		return view;
	}

	
	

}
