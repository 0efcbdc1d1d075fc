/*
 * Draws one menu option as a padded horizontal row with a single text label, and keeps the option
 * so a touch on the row can be mapped back to what to report.
 */
package com.elnotra.fullscreenmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuOptionView extends LinearLayout
{
	private MenuOption menuOption;
	private TextView   titleView;

	public MenuOptionView(Context context, MenuOption option)
	{
		super(context);
		menuOption = option;
		setOrientation(HORIZONTAL);

		// Converts 10 dp to pixels, truncating: density 2.625 gives 26 px.
		int padding = (int)(10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		// Titel
		titleView = new TextView(context);
		titleView.setText(option.getLabel());
		titleView.setTextColor(Color.rgb(42, 44, 45));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		LayoutParams titleLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLayoutParam.gravity = Gravity.CENTER_VERTICAL;
		addView(titleView, titleLayoutParam);
	}

	public MenuOption getMenuOption()
	{
		return menuOption;
	}
}
