/*
 * Plays the splash animation and then reveals a get-started button. onActivityCreated waits 1500
 * ms before calling startIntro, which slides and spins the tag in over 500 ms while the ball
 * starts its own slide 305 ms in. When the tag's animation ends, spinTag runs a chain of shrinking
 * swings whose last step fades in the button and starts cycleRunnable to step the tag through its
 * images. swingAngle and clockwise are shared across that chain and reset by startIntro. The
 * button loads any saved account to decide whether login is needed.
 */
package io.renlatra.tag.frags;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.UserAccount;

public class SplashFragment extends Fragment{
	
	Handler handler;
	ObjectAnimator rotateAnimator;
	/**
	 * slideDistance is set to Main's screen width in onActivityCreated.
	 */
	float slideDistance, swingAngle = 30f;
	boolean clockwise = false;
	ImageView splashTag;
	
	/**
	 * Only ever incremented, so the image cycle plays once per fragment instance.
	 */
	int tagIndex = 0;
	String[] tagNames = {"tag_art", "tag_stellar", "tag_lite", "tag_life", "tag_blue", "tag_white"};
	
	/**
	 * Each run shows the image named at tagIndex, resolved as a drawable in the app's package,
	 * then reposts itself 250 ms later. After the sixth image, tagIndex equals 6 and the chain
	 * stops on that image. An exception, such as a detached activity, also ends the chain because
	 * nothing is reposted.
	 */
	private Runnable cycleRunnable = new Runnable(){
		
		@Override
        public void run() {
			
			try {
				if(tagIndex != tagNames.length){
					splashTag.setImageResource(getResources().getIdentifier(tagNames[tagIndex++], "drawable", getActivity().getPackageName()));
					handler.postDelayed(cycleRunnable, 250);
				}
			} catch(Exception e){}
		}
	};
	
	private void startIntro(){
		splashTag.setVisibility(View.VISIBLE);
		
		swingAngle = 30f;
		clockwise = false;
		
	    // The tag starts two screen widths to the right and rotates from 440 to 0 degrees while it
	    // slides into place.
	    ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(splashTag, "translationX", slideDistance*2, 0);
	    ObjectAnimator spinAnimator = ObjectAnimator.ofFloat(splashTag, "rotation", 440, 0);
	    AnimatorSet animatorSet = new AnimatorSet();
	    animatorSet.play(slideAnimator).with(spinAnimator);
	    animatorSet.setDuration(500);
	    animatorSet.start();
	    
	    animatorSet.addListener(new AnimatorListener(){

			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				try{
					 if(getActivity() != null){
						final ImageView splashTag = (ImageView) getActivity().findViewById(R.id.splashTag); 	
						// Moves the pivot to the bottom centre so the following swings rock the
						// tag about its base rather than its middle.
						splashTag.setPivotX(splashTag.getWidth() * 0.5f);
				    	splashTag.setPivotY(splashTag.getHeight());	
				    	
				    	spinTag();
				    }
				} catch (Exception e){
					e.printStackTrace();
				}
				
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				
				
			}		
	    });
	    
	    handler.postDelayed(new Runnable(){
	    	
	        @Override
	        public void run() {
	           try{
	        	   if(getActivity() != null){
	        		   final ImageView splashBall = (ImageView) getActivity().findViewById(R.id.splashBall);

	        		   // Starting 305 ms in and lasting 400 ms, the ball moves left by one screen
	        		   // width while unwinding 420 degrees, finishing around 705 ms, after the
	        		   // tag's 500 ms set.
	        		   ObjectAnimator ballSlideAnimator = ObjectAnimator.ofFloat(splashBall, "translationX", 0, -slideDistance);
	        		   ObjectAnimator ballSpinAnimator = ObjectAnimator.ofFloat(splashBall, "rotation", 420, 0);
	        		   AnimatorSet ballAnimatorSet = new AnimatorSet();
	        		   ballAnimatorSet.play(ballSlideAnimator).with(ballSpinAnimator);
	        		   ballAnimatorSet.setDuration(400);
	        		   ballAnimatorSet.start();        	
	        	   }
	           } catch (Exception e){}
	       }
	    }, 305);
	}
	
	/**
	 * Damped wobble. Each call swings out to swingAngle degrees and back (one reverse repeat), then
	 * shrinks the angle and flips direction. From 30 the swings are 30, 18, 10.8, 6.48, 4.536 and
	 * 3.1752; the next value, about 2.22, falls below 3 and ends the wobble.
	 */
	private void spinTag(){
		
		try{
			if(swingAngle < 3.0f){
				
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(getActivity().findViewById(R.id.getStarted), "alpha", 0.0f, 1.0f);
				fadeIn.setDuration(500L);
		        fadeIn.start();
		        // The image cycle starts only once the wobble has ended.
		        handler.postDelayed(cycleRunnable, 250);
				
			} else {
		        rotateAnimator = ObjectAnimator.ofFloat(getActivity().findViewById(R.id.splashTag), "rotation", 0, (clockwise ? swingAngle : -swingAngle));
		        // The duration covers one leg, so with one reverse repeat a 30 degree swing lasts
		        // 110 ms and a 6.48 degree swing lasts 130 ms.
		        rotateAnimator.setDuration((swingAngle > 10) ? 55 : 65);
		        rotateAnimator.setRepeatCount(1);
		        rotateAnimator.setRepeatMode(ObjectAnimator.REVERSE);
	         	rotateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
	         	rotateAnimator.addListener(new AnimatorListener(){

					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						try{
							swingAngle = swingAngle * ((swingAngle > 10) ? 0.6f : 0.7f);
							clockwise = !clockwise;
							
							
							// The chain ends through this call, because once the angle is under 3
							// spinTag takes its fade-in branch instead of swinging.
							if(swingAngle > 1.0f){
								spinTag();
							}
							
						} catch (Exception e){
							e.printStackTrace();
						}
						
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {

					}

					@Override
					public void onAnimationStart(Animator arg0) {

					}		
		        });
	         	rotateAnimator.start();
			}
		} catch(Exception e){}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
    	return inflater.inflate(R.layout.splash, container, false);
    	
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before startIntro is posted; startIntro and spinTag post their delayed work on
        // this handler.
        handler = new Handler();
        slideDistance = ((Main) getActivity()).screenWidth;

        handler.postDelayed(new Runnable(){
        	
	            @Override
	            public void run() {
	               try { 
	                   startIntro();
	               } catch (Exception e){}
           }
        }, 1500);
        
        Button getStarted = (Button) getActivity().findViewById(R.id.getStarted);
        // The button starts fully transparent and becomes visible only when the wobble's last step
        // fades it in.
        getStarted.setAlpha(0f);
        getStarted.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0){
				
			    // A saved account skips login through cancelLogin; otherwise the login fragment is
			    // shown. Either way the load result replaces AppUtils.account.
			    SharedPreferences prefs = getActivity().getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);
			    AppUtils.account = UserAccount.load(getActivity(), prefs);
			    if(AppUtils.account != null){
			    	((Main) getActivity()).cancelLogin();
			    } else {
			    	((Main) getActivity()).showLoginFragment();				 
			    }
			}
        });
        
        // Assigned after startIntro is posted, which is still before startIntro runs, since that
        // post fires 1500 ms later on the same thread.
        splashTag = (ImageView) getActivity().findViewById(R.id.splashTag);
    }
}
