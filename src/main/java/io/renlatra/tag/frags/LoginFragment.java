/*
 * Runs the email login screen, which switches between sign-in, account creation and password reset
 * through the shared mode field. onActivityCreated calls bindViews once the activity's views
 * exist, and bindViews wires the buttons and keyboard actions to the three submit methods. Each
 * submit method validates its input, posts a JSON request through JsonPostTask and shows a waiting
 * dialog. Every request reports to the single responseListener, which reads mode when the reply
 * arrives, not when it was sent, to choose the dialog or next step. The Facebook and Google
 * buttons hand off to Main after a network check.
 */
package io.renlatra.tag.frags;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.JsonPostTask;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.StringCallback;
import io.renlatra.tag.frags.views.YButton;
import io.renlatra.tag.model.UserAccount;

import org.json.JSONObject;

public class LoginFragment extends Fragment{
	
	Handler handler;
	
	float screenWidth;
	int mode = 0; // 0 - sign in, 1 - create, 2 - reset pw
	
	/**
	 * Looked up from the activity's hierarchy rather than the fragment's own view, so these are
	 * null until bindViews runs.
	 */
	TextView loginDoneBtn, createAccountBtn, forgotPasswordBtn, signInBtn;
	
	ImageView fbButton, gpButton;
	
	EditText emailInput, passwordInput;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
    	return inflater.inflate(R.layout.login, container, false);
    	
    }
    
    /**
     * Must run after the login layout is attached to the activity, because every lookup goes
     * through getActivity().findViewById. The three mode links act only when mode differs from
     * theirs. Create and reset hide the password field and both other links and show only the
     * sign-in link, while sign-in restores the password field and the other two links.
     */
    private void bindViews(){
    	
    	// Fades the whole login container in from transparent over half a second each time the
    	// views are bound.
    	ObjectAnimator fadeIn = ObjectAnimator.ofFloat(getActivity().findViewById(R.id.loginCon), "alpha", 0.0f, 1.0f);
    	fadeIn.setDuration(500L);
        fadeIn.start();
        
		loginDoneBtn = (YButton) getActivity().findViewById(R.id.loginDoneBtn);
		
		createAccountBtn = (TextView) getActivity().findViewById(R.id.createAccountBtn);
		
		forgotPasswordBtn = (TextView) getActivity().findViewById(R.id.forgotPasswordBtn);
		
		signInBtn = (TextView) getActivity().findViewById(R.id.signInBtn);
		
		// One button serves all three forms, so the request it sends depends only on the current
		// mode.
		loginDoneBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mode == 1){
					submitNewUser();
				} else if(mode == 0){
					submitSignIn();
				} else if(mode == 2){
					submitPasswordReset();
				}
			}
		});
		
		createAccountBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mode != 1){
					mode = 1;
					passwordInput.setVisibility(View.GONE);
					createAccountBtn.setVisibility(View.GONE);
					signInBtn.setVisibility(View.VISIBLE);
					forgotPasswordBtn.setVisibility(View.GONE);
					loginDoneBtn.setText(getResources().getString(R.string.create));
				}				
			}
		});
		
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mode != 2){
					mode = 2;
					passwordInput.setVisibility(View.GONE);
					createAccountBtn.setVisibility(View.GONE);
					signInBtn.setVisibility(View.VISIBLE);
					forgotPasswordBtn.setVisibility(View.GONE);
					loginDoneBtn.setText(getResources().getString(R.string.resetcaps));
				}				
			}
		});
		
		signInBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mode != 0){
					mode = 0;
					passwordInput.setVisibility(View.VISIBLE);
					createAccountBtn.setVisibility(View.VISIBLE);
					signInBtn.setVisibility(View.GONE);
					forgotPasswordBtn.setVisibility(View.VISIBLE);
					loginDoneBtn.setText(getResources().getString(R.string.signin));
				}
			}
		});
    

		emailInput = (EditText) getActivity().findViewById(R.id.emailInp);
		
		passwordInput = (EditText) getActivity().findViewById(R.id.pwInp);
		
		emailInput.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

		        // In create and reset modes the password field is hidden, so Next on the email
		        // field submits directly; in sign-in mode it only moves focus to the password
		        // field. Returning false leaves the event unconsumed so the default editor
		        // handling still runs.
		        if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	if(mode == 0){
		        		passwordInput.requestFocus();
		        	} else if(mode == 1){
		        		submitNewUser();
		        	} else if(mode == 2){
		        		submitPasswordReset();
		        	}
		        }
				return false;
			}
		});
		
		passwordInput.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

		        // Go submits a sign-in whatever the mode, which matches the field being visible
		        // only in mode 0.
		        if (actionId == EditorInfo.IME_ACTION_GO) {
		        	submitSignIn();
		        }
				return false;
			}
		});
		
		fbButton = (ImageView) getActivity().findViewById(R.id.fbBtn);
		gpButton = (ImageView) getActivity().findViewById(R.id.gpBtn);
		
		fbButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The social login is started only when Main reports a network; otherwise Main's
				// internet error is shown and nothing is sent.
				if(!((Main) getActivity()).hasNetwork()){
					((Main) getActivity()).showInternetError();
				} else {
					((Main) getActivity()).loginWithFacebook();
				}
			}
		});
		
		gpButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!((Main) getActivity()).hasNetwork()){
					((Main) getActivity()).showInternetError();
				} else {
					((Main) getActivity()).loginWithGoogle();
				}
			}
		});
		
		getActivity().findViewById(R.id.privacy1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Opens the privacy page in whichever app handles a view intent for that address.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://app.example/#privacy"));
				startActivity(i);	
			}

		});
    }
    
    /**
     * An invalid email shows a dialog and returns before any request is built. Otherwise a newUser
     * request is posted, and its reply is treated as a creation reply only while mode is still 1.
     */
    private void submitNewUser(){
    	String email = emailInput.getText().toString();
    	if(email == null || !AppUtils.isValidEmail(email)){
    		((Main) getActivity()).showDialogTwoButtons(R.string.invalid_email_tit, R.string.invalid_email_msg, R.string.close, null);
    		return;
    	}
    	
    	// The fun value is what separates the three requests; all of them carry the email and the
    	// same three device fields from AppUtils.
    	JSONObject newUserObj = new JSONObject();
		try{
			newUserObj.put("fun", "newUser");
			newUserObj.put("email", email);
			newUserObj.put("gcmId", AppUtils.gcmId);
			newUserObj.put("androidId", AppUtils.androidId);
			newUserObj.put("deviceNum", AppUtils.deviceNum);
			JsonPostTask postTask = new JsonPostTask();
			// The waiting dialog has no button, so it stays up until responseListener shows its
			// result dialog.
			postTask.execute(newUserObj, getActivity(), responseListener);
			((Main) getActivity()).showDialogTwoButtons(R.string.create_wait_tit, R.string.create_wait_msg, null, null);

		} catch (Exception e){

		}
    }
    
    /**
     * Same validation and device fields as submitNewUser, but sends sendPassword and no password,
     * since the password field is hidden in this mode.
     */
    private void submitPasswordReset(){
    	String email = emailInput.getText().toString();
    	if(email == null || !AppUtils.isValidEmail(email)){
    		((Main) getActivity()).showDialogTwoButtons(R.string.invalid_email_tit, R.string.invalid_email_msg, R.string.close, null);
    		return;
    	}
    	
    	JSONObject resetPasswordObj = new JSONObject();
		try {
			resetPasswordObj.put("fun", "sendPassword");
			resetPasswordObj.put("email", email);
			resetPasswordObj.put("gcmId", AppUtils.gcmId);
			resetPasswordObj.put("androidId", AppUtils.androidId);
			resetPasswordObj.put("deviceNum", AppUtils.deviceNum);
			JsonPostTask postTask = new JsonPostTask();
			postTask.execute(resetPasswordObj, getActivity(), responseListener);
			((Main) getActivity()).showDialogTwoButtons(R.string.pw_wait_tit, R.string.pw_wait_msg, null, null);

		} catch (Exception e){

		}
    }
    
    /**
     * Checks the email first, then requires a password of at least 8 characters. A 7-character
     * entry shows the invalid password dialog and sends nothing. This is the only request that
     * carries pw.
     */
    private void submitSignIn(){
    	String email = emailInput.getText().toString();
    	if(email == null || !AppUtils.isValidEmail(email)){
    		((Main) getActivity()).showDialogTwoButtons(R.string.invalid_email_tit, R.string.invalid_email_msg, R.string.close, null);
    		return;
    	}
    	String pw = passwordInput.getText().toString();
    	if(pw == null || pw.length() < 8){
    		((Main) getActivity()).showDialogTwoButtons(R.string.invalid_pw_tit, R.string.invalid_pw_msg, R.string.close, null);
    		return;
    	}
    	
    	JSONObject checkUserObj = new JSONObject();
		try{
			checkUserObj.put("fun", "checkUser");
			checkUserObj.put("email", email);
			checkUserObj.put("pw", pw);
			checkUserObj.put("gcmId", AppUtils.gcmId);
			checkUserObj.put("androidId", AppUtils.androidId);
			checkUserObj.put("deviceNum", AppUtils.deviceNum);
			JsonPostTask postTask = new JsonPostTask();
			postTask.execute(checkUserObj, getActivity(), responseListener);
			((Main) getActivity()).showDialogTwoButtons(R.string.signin_wait_tit, R.string.signin_wait_msg, null, null);

		} catch (Exception e){

		}
    }
    
    /**
     * Shared by all three requests. A null result is handled as a network error, and a result of
     * fail shows the current mode's failure dialog and stops. Any other reply is handled by mode:
     * sign-in parses an account, create looks for gidaUserId or duplicate, and reset checks
     * success, toomanypwreset and noexist.
     */
    StringCallback responseListener = new StringCallback(){

		@Override
		public void onResult(String result) {
			try{
				if(result == null){
					((Main) getActivity()).showInternetError();
				} else {
					JSONObject resObject = new JSONObject(result);
					if(resObject.has("result") && resObject.getString("result").equals("fail")){
						if(mode == 0){
							((Main) getActivity()).showDialogTwoButtons(R.string.signin_fail_tit, R.string.signin_fail_msg, R.string.close, null);
						} else if(mode == 1){
							((Main) getActivity()).showDialogTwoButtons(R.string.create_fail_tit, R.string.create_fail_msg, R.string.close, null);
						} else if(mode == 2){
							((Main) getActivity()).showDialogTwoButtons(R.string.fp_fail_tit, R.string.fp_fail_msg, R.string.close, null);	
						}
						return;
					}
					
					if(mode == 0){// signing in
						// A forgetPassword result only shows its dialog, and no account is parsed.
						if(resObject.has("result") && resObject.getString("result").equals("forgetPassword")){
							((Main) getActivity()).showDialogTwoButtons(R.string.forgetpassword_tit, R.string.forgetpassword_msg, R.string.ok, null);							
						} else {
							// The parsed account goes into the static AppUtils.account before it
							// is checked, so a null parse also replaces any account held there
							// before.
							AppUtils.account = UserAccount.fromJson(new JSONObject(result), getActivity());
							if(AppUtils.account == null){
								showFailure();
							} else {
								((Main) getActivity()).dismissDialog();
								((Main) getActivity()).showMainPages();
								AppUtils.account.save(getActivity());
								((Main) getActivity()).sendUserObject();
							}
						}
					} else if(mode == 1){ // creating users
						// A reply holding gidaUserId counts as created. The raw reply is written
						// under initialUser in the preferences file that SplashFragment passes to
						// UserAccount.load, commit writes it before returning, and then the login
						// fragment is hidden.
						if(resObject.has("gidaUserId")){
							((Main) getActivity()).showDialogTwoButtons(R.string.doneexl, R.string.create_success_msg, R.string.ok, null);
				    		SharedPreferences.Editor editor = getActivity().getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE).edit();
				    		editor.putString("initialUser", result);
				    		editor.commit();
				    		((Main) getActivity()).hideLoginFragment();
						} else if(resObject.has("result") && resObject.getString("result").equals("duplicate")){
				    		((Main) getActivity()).showDialogTwoButtons(R.string.create_duplicate_tit, R.string.create_duplicate_msg, R.string.close, null);
				    		
				    		// Simulating a tap on the sign-in link switches to mode 0 and shows
				    		// the password field, keeping the typed email for signing in to the
				    		// existing account.
				    		signInBtn.callOnClick();
						}
					} else if(mode == 2){ // resetting password
						
						if(resObject.has("result") && resObject.getString("result").equals("success")){
				    		((Main) getActivity()).showDialogTwoButtons(R.string.doneexl, R.string.fp_success_msg, R.string.ok, null);
						} else if(resObject.has("result") && resObject.getString("result").equals("toomanypwreset")){
							((Main) getActivity()).showDialogTwoButtons(R.string.error, R.string.toomanypwmsg, R.string.ok, null);
						} else if(resObject.has("result") && resObject.getString("result").equals("noexist")){
							((Main) getActivity()).showDialogTwoButtons(R.string.error, R.string.noexistmsg, R.string.ok, null);
							
							// For an unknown email, the same simulated tap moves to create mode so
							// the typed email can be registered.
							createAccountBtn.callOnClick();
						}
					}
				}
			} catch(Exception e){
				// Also catches replies that are not valid JSON and any JSON read errors.
				showFailure();
			}
			
		}
    	
    };
    
    /**
     * Picks the error dialog by mode. It is used when handling a reply throws and when sign-in
     * parses no account.
     */
    private String showFailure(){
    	if(mode == 0){
	    	((Main) getActivity()).showDialogTwoButtons(R.string.error, R.string.login_fail_msg, R.string.close, null);
		} else if(mode == 1){
	    	((Main) getActivity()).showDialogTwoButtons(R.string.acc_fail_tit, R.string.acc_fail_msg, R.string.close, null);
		} else if(mode == 2){
	    	((Main) getActivity()).showDialogTwoButtons(R.string.pw_fail_tit, R.string.pw_fail_msg, R.string.close, null);
		}
    	return null;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        // screenWidth and handler are set here rather than in onCreate because Main must be
        // attached; bindViews needs the activity's view hierarchy.
        screenWidth = ((Main) getActivity()).screenWidth;
        bindViews();
    }
}
