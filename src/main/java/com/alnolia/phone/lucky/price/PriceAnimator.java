package com.alnolia.phone.lucky.price;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Builds the prize-wheel spin animation. The caller is responsible for starting it.
 */
public class PriceAnimator {
	/**
	 * a helper method to create the rotation animation.
	 * @param view - the view need to do animation.
	 * @param l - listener
	 * @param values - the rotation values.
	 * @return the rotation animator
	 */
	public static Animator startRotation(View view, Animator.AnimatorListener l ,float... values){
		final ObjectAnimator rotationY = ObjectAnimator.ofFloat(view, "rotation", values);
		// Every spin lasts 6 seconds and eases in and out.
		rotationY.setDuration(6000);
		rotationY.setInterpolator(new AccelerateDecelerateInterpolator());
		rotationY.addListener(l);
		
		return rotationY;
	}
	
	/**
	 * Two full turns plus 60 degrees per slot, so flag 2 gives 2 * 60 + 720 = 840.
	 */
	public static float getRotationAngle(int flag){
		return flag * 60 + 720;
	}
	
}
