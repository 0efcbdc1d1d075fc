/*
 * Builds a bottom sheet menu over a dimmed backdrop: a white panel with a title, a close icon and
 * one row per option. show fades the overlay in and slides the panel up from below; close fades it
 * out and leaves it attached but invisible. A tap on the backdrop closes, and a finger lifted on
 * the panel either picks the row under it, which goes to the menu before closing, or closes when
 * it lands in the top right corner. While a screen reader runs, the previously focused view is
 * hidden from it until close.
 */
package com.elnotra.fullscreenmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuOverlay extends FrameLayout
{
	/**
	 * Length in milliseconds of each fade and slide.
	 */
	private final int           animDuration = 200;
	private LinearLayout        panel;
	private ArrayList<MenuOptionView> optionViews = new ArrayList<MenuOptionView>();
	/**
	 * Set by show and cleared by close before its fade ends; the owning menu reads it to refuse a
	 * second show.
	 */
	private boolean                   open        = false;
	private XHFullscreenMenu    menu;
	/**
	 * Pixels the panel starts below its resting place on show.
	 */
	private int                 offset;
	private View				backdrop;
	/**
	 * The view that had focus when the overlay was built; given focus back on close while a screen
	 * reader runs.
	 */
	private View previousFocus;

	public MenuOverlay(Context context, XHFullscreenMenu menu, String title, MenuOptionList optionList)
	{
		super(context);
		this.menu = menu;
		float density = getResources().getDisplayMetrics().density;

		// 40 dp per option plus 40 dp for the header: 3 options at density 2 give (3*40+40)*2 =
		// 320 px.
		this.offset = (int)((optionList.size() * 40 + 40) * density);

		backdrop = new View(context);
		backdrop.setBackgroundColor(Color.BLACK);
		backdrop.setAlpha(0.6f);
		backdrop.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					close();
				}
			});
		addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);

		panel.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes every touch, so none falls through to the backdrop;
					// only a lifted finger acts, at coordinates inside the panel.
					if (event.getActionMasked() == MotionEvent.ACTION_UP)
						handleTouch(event.getX(), event.getY());
					return true;
				}
			});

		// Panel layout
		int padding = (int)(15 * getResources().getDisplayMetrics().density);
		int middlePadding = (int)(5 * getResources().getDisplayMetrics().density);
		// The bottom gets less padding; the last row adds its own bottom margin.
		panel.setPadding(padding, padding, padding, middlePadding);
		FrameLayout.LayoutParams panelLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		panelLayoutParam.gravity = Gravity.BOTTOM;
		addView(panel, panelLayoutParam);

		// header
		FrameLayout header = new FrameLayout(context);
		LinearLayout.LayoutParams headerLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayoutParam.bottomMargin = middlePadding;
		panel.addView(header, headerLayoutParam);

		// Titel
		final TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setTextColor(Color.rgb(42, 44, 45));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Focusable in touch mode so the delayed focus request below can land on the title.
		titleView.setFocusableInTouchMode(true);
		
		FrameLayout.LayoutParams titleLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParam.leftMargin = (int)(10 * density);
		titleLayoutParam.gravity = Gravity.LEFT;
		header.addView(titleView, titleLayoutParam);

		// Close icon
		ImageView closeView = new ImageView(context);
		int closeId = context.getResources().getIdentifier( "ic_cvr_cross", "drawable", context.getApplicationContext().getPackageName() );

		closeView.setImageResource(closeId);
		closeView.setColorFilter(Color.rgb(2, 114, 182), PorterDuff.Mode.MULTIPLY);
		closeView.setContentDescription(menu.closeButtonTitle);
		// Reported as clickable to accessibility services; a tap on it is handled by the corner
		// check in handleTouch.
		closeView.setAccessibilityDelegate(new AccessibilityDelegate()
			{
                @Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
				{
					super.onInitializeAccessibilityNodeInfo(host, info);
					info.setClickable(true);
				}
			});
		// A 16 dp square pinned to the header's right edge.
		FrameLayout.LayoutParams closeLayoutParam = new FrameLayout.LayoutParams((int)(16 * density), (int)(16 * density));
		closeLayoutParam.gravity = Gravity.RIGHT;
		header.addView(closeView, closeLayoutParam);

		int optionCount = optionList.size();
		int currentOption = 0;
		for (MenuOption option : optionList.getOptions())
		{
			MenuOptionView optionView = new MenuOptionView(context, option);
			LinearLayout.LayoutParams optionLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			optionLayoutParam.topMargin = padding;
			// Only the last row gets a bottom margin, matching the top margin above every row.
			if (currentOption == optionCount -1) {
				optionLayoutParam.bottomMargin = padding;
			}
			if(menu.isScreenReaderRunning()){
				optionView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			}		
			panel.addView(optionView, optionLayoutParam);
			optionViews.add(optionView);
			currentOption++;
		}

		// Starts hidden and fully transparent; show makes it visible and fades it in.
		setVisibility(View.INVISIBLE);
		setAlpha(0);
		
		// Captured before the title takes focus; with a screen reader on, that view is kept out of
		// accessibility until close.
		this.previousFocus = menu.cordova.getActivity().getCurrentFocus();
		if (menu.isScreenReaderRunning()) {
			if(this.previousFocus != null){
				this.previousFocus.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}
		
		// Focus moves to the title half a second after construction, once the overlay is laid out.
		panel.postDelayed(new Runnable() {
			@Override
			public void run() {
				titleView.requestFocusFromTouch();
			}
		}, 500);

	}

	/**
	 * Picks the row whose vertical span holds y, using row positions inside the panel; the top
	 * edge is excluded. With no row hit, a lift in the r by r top right corner closes, e.g. a 100
	 * px square at density 2.
	 */
	private void handleTouch(float x, float y)
	{
		// Option ausgewählt?
		for (MenuOptionView optionView : optionViews)
		{
			if (optionView.getY() < y && y <= optionView.getY() + optionView.getHeight())
			{
				menu.sendSelection(optionView.getMenuOption());
				close();
				return;
			}
		}
		// close button?
		float r = 50 * getResources().getDisplayMetrics().density;
		if ((panel.getWidth() - r) <= x && y <= r)
			close();
	}

	public void close()
	{
		open = false;
		if (menu.isScreenReaderRunning()) {
			if(this.previousFocus != null){
				this.previousFocus.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
				this.previousFocus.requestFocusFromTouch();
			}
		}
		// Visibility drops only after the fade ends, so the fade itself is seen.
		animate().setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.0f).withEndAction(new Runnable()
			{
				@Override
				public void run()
				{
					// The overlay stays attached, just invisible. hideMenu or the next show removes it.
					setVisibility(View.INVISIBLE);
				}
			})
			;
	}

	public void show()
	{
		open = true;
		// setY changes translation, so the panel now sits offset pixels lower and the animation to
		// translation 0 below slides it up into place.
		panel.setY(panel.getY() + offset);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
		        // Get the root window insets.
		        WindowInsets rootInsets = panel.getRootWindowInsets();
		        // With insets available, the bottom system inset is added to the bottom padding so
		        // the last row sits above it; otherwise the padding stays.
		        if (rootInsets != null) {
		            // Adjust the panel's padding based on the bottom inset.
		            panel.setPadding(
		                    panel.getPaddingLeft(),
		                    panel.getPaddingTop(),
		                    panel.getPaddingRight(),
		                    panel.getPaddingBottom() + rootInsets.getSystemWindowInsetBottom()
		            );
		        }
		    }
		setVisibility(View.VISIBLE);
		// The overlay fades in while the panel slides up, both over animDuration.
		animate().setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1.0f);
		panel.animate().setDuration(animDuration).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);
	}

	public boolean isOpen()
	{
		return open;
	}
}
