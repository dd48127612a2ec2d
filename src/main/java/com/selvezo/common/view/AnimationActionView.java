/*
 * Replays a fade on the child image with id i_action until it is stopped. startAnimation sets a
 * flag and starts the fade, onAnimationEnd restarts it while the flag is set, and stopAnimation
 * clears both. The i_action child must already be in the layout before start or stop is called.
 */
package com.selvezo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvezo.common.R;

/**
 * Layout that keeps replaying a fade animation on its action image
 */
public class AnimationActionView extends RelativeLayout implements Animation.AnimationListener {
	private Animation animation;
	private boolean start;
	
    public AnimationActionView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// One Animation instance is reused for every replay, with this view as its listener.
    	animation = AnimationUtils.loadAnimation(context, R.anim.cycle_fade);
    	animation.setAnimationListener(this);
    }
    
    public void startAnimation() {
    	ImageView i_action = (ImageView) findViewById(R.id.i_action);
    	start = true;
		i_action.startAnimation(animation);
    }
    
    public void stopAnimation() {
    	ImageView i_action = (ImageView) findViewById(R.id.i_action);
    	// The flag is cleared before clearAnimation, so an end callback fired by clearing does not
    	// restart the fade.
    	start = false;
    	i_action.clearAnimation();
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		ImageView i_action = (ImageView) findViewById(R.id.i_action);
		if (start) {
			// The fade is restarted here because the cycle only repeats through this callback.
			i_action.startAnimation(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
