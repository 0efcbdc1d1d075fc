/*
 * A row-shaped button with a hidden filter icon, a text label and a dropdown arrow, which either
 * opens the bound filter menu or clears the active filter when clicked. setFiltered switches its
 * look between the plain state and a highlighted state that shows the option's icon and a cross.
 * bind must be called before the first click, because the click handler uses both the controller
 * and the menu it stores.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterMenuButton extends LinearLayout {
	private CVRVideoPlayer controller;
	private FilterMenuView menu;
	private ImageView filterIcon, dropdownIcon;
	private TextView label;
	private boolean filtered = false;
	private int backgroundResId; 
	/**
	 * The default "all" option; setFiltered compares against its id, and a click while filtered
	 * applies it to clear the current filter.
	 */
	private Filter currentFilter = new Filter("Filter", "all");
	
	public FilterMenuButton(Context context, AttributeSet attrs){
		super(context, attrs);
		
		float density = getResources().getDisplayMetrics().density;
		LayoutParams params = null;
		// Looked up once and reused each time the button enters the filtered state.
		backgroundResId = ResourceLookup.getResourceId("drawable", "ic_filter_menu_button_background");
		
		filterIcon = new ImageView(context);
		filterIcon.setVisibility(View.GONE);
		params = new LayoutParams((int)(20 * density), (int)(20 * density));
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = (int)(8 * density);
		addView(filterIcon, params);
		
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setText(TimeFormatter.translate("filter"));
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = (int)(6 * density);
		addView(label, params);
		
		dropdownIcon = new ImageView(context);
		dropdownIcon.setImageResource(ResourceLookup.getResourceId("drawable", "ic_icon_dropdown"));
		params = new LayoutParams((int)(14 * density), (int)(14 * density));
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = params.rightMargin = (int)(10 * density);
		addView(dropdownIcon, params);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// When a filter is active, the button clears it; otherwise it opens the menu
				if (filtered){
					controller.applyFilter(currentFilter);
				} else {
					menu.show();
				}
				// Runs for both branches, so any click keeps the player controls from auto-hiding.
				controller.resetHideTimers();
			}
		});
	}

	public void bind(CVRVideoPlayer controller, FilterMenuView menu) {
		this.controller = controller;
		this.menu = menu;
	}


	public void setFiltered(Filter option) {
		// Any option id other than "all" counts as filtered; passing the "all" option itself
		// returns the button to the plain look.
		filtered = !option.getId().equals(currentFilter.getId());
		label.setText(option.getLabel());
		if (filtered){
			setBackgroundResource(backgroundResId);
			filterIcon.setVisibility(View.VISIBLE);
			// The drawable name is built from the option id, so option "x" needs a drawable named
			// "ic_cvr_icon_x_white".
			int iconId = ResourceLookup.getResourceId("drawable", "ic_cvr_icon_" + option.getId() + "_white");
			filterIcon.setImageResource(iconId);
			filterIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			// The cross replaces the arrow because a click in this state clears the filter instead
			// of opening the menu.
			dropdownIcon.setImageResource(ResourceLookup.getResourceId("drawable", "ic_cvr_cross"));
		} else {
			setBackground(null);
			filterIcon.setVisibility(View.GONE);
			// Drops the previous option's image so a stale icon is not kept while hidden.
			filterIcon.setImageBitmap(null);
			dropdownIcon.setImageResource(ResourceLookup.getResourceId("drawable", "ic_icon_dropdown"));
		}
	}
}
