/*
 * Image button that toggles the motion event carousel between its clip view and the timeline,
 * rotating its up-down icon about the X axis to show the state. No click handling exists until
 * bind is called.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class UpDownButtonView extends AppCompatImageView {
	
	private CVRVideoPlayer controller;
	private MotionEventCarouselView carouselView;
	
	public UpDownButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		VectorDrawableCompat icon = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_icon_up_down"), null);
		Drawable flippable = DrawableCompat.wrap(icon);
		
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		this.setImageDrawable(flippable);
		// Starts at the same 180° that animateDown leaves it at.
		this.setRotationX(180);
	}
	
	public void bind(MotionEventCarouselView carouselView, CVRVideoPlayer controller) {
		this.carouselView = carouselView;
		this.controller = controller;
		
		// Each click resets the controller's hide timers, switches the carousel, rotates the icon
		// over 250 ms and reports an event named after the new view.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.resetHideTimers();
				if (carouselView.isClipShown()) {
					carouselView.hideClipView(true);
					animateUp();
					CVRVideoPlayer.trackEvent("toggled-to-timeline");
				} else {
					carouselView.showClipView(true);
					animateDown();
					CVRVideoPlayer.trackEvent("toggled-to-clipview");
				}
			}
		});
	}
	
	public void animateUp() {
		this.animate().rotationX(0).setDuration(250);
	}
	
	public void animateDown() {
		this.animate().rotationX(180).setDuration(250);
	}
}
