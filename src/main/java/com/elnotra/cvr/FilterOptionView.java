/*
 * Lays out one horizontal menu row: a 20dp icon followed by the filter's label, both centred
 * vertically. The row has 10dp padding on every side and the same gap between icon and label. It
 * keeps its Filter so the menu can read it back with getFilterOption() when the row is tapped.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Controller for a single row in the Filter menu. Text and icon for a filter.
 */
public class FilterOptionView extends LinearLayout {

    private Filter option;
    private TextView label;
    private ImageView icon;

    public FilterOptionView(Context context, Filter option) {
        super(context);
        this.option = option;
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (10*density);
        setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        // FIT_XY stretches the drawable to fill the 20dp square, whatever its own aspect ratio.
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The drawable name is built from the filter name, so a filter named "people" looks up
        // "ic_cvr_icon_people_on_white".
        icon.setImageResource(ResourceLookup.getResourceId("drawable", "ic_cvr_icon_"+option.getName()+"_on_white"));
        LinearLayout.LayoutParams iconSettings =
                new LinearLayout.LayoutParams((int) (20*density),
                        (int) (20*density));
        iconSettings.gravity = Gravity.CENTER_VERTICAL;
        addView(icon, iconSettings);
        label = new TextView(context);
        label.setText(option.getLabel());
        label.setTextColor(Color.rgb(42, 44, 45));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        LinearLayout.LayoutParams labelSettings =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        labelSettings.gravity = Gravity.CENTER_VERTICAL;
        labelSettings.leftMargin = pad;
        addView(label, labelSettings);
    }

    public Filter getFilterOption() {
        return option;
    }
}
