/*
 * Button showing a white calendar icon before a date label. setLastUpdateMillis stores a timestamp
 * and shows it formatted by TimeFormatter, and getLastUpdateMillis returns that raw value.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DatePickerButton extends LinearLayout {
    private TextView label;
    private ImageView icon;
    /**
     * Zero until setLastUpdateMillis is first called.
     */
    private long lastUpdateMillis;

    public DatePickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        int dp10 = (int) (10 * getResources().getDisplayMetrics().density);
        // 10 dp padding on every side surrounds the icon and label.
        setPadding(dp10, dp10, dp10, dp10);

        // In clip-bounds layout mode, children are aligned by their raw bounds rather than optical
        // insets.
        setLayoutMode(LAYOUT_MODE_CLIP_BOUNDS);

        // Calendar icon
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable drawable = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(),
                ResourceLookup.getResourceId("drawable", "ic_icon_calendar"), null));
        DrawableCompat.setTint(drawable, Color.WHITE);
        icon.setImageDrawable(drawable);

        int dp20 = (int) (20 * getResources().getDisplayMetrics().density);
        LayoutParams layoutParams = new LayoutParams(dp20,dp20);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Half of the 20 dp icon size, so 10 dp separates the icon from the label.
        layoutParams.rightMargin = dp20 / 2;
        addView(icon, layoutParams);

        // Text
        label = new TextView(context);
        label.setText("");
        label.setTextColor(Color.WHITE);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(label, layoutParams);
    }

    public void setLastUpdateMillis(long timeMillis) {
        lastUpdateMillis = timeMillis;
        label.setText(TimeFormatter.formatDate(timeMillis));
    }

    public long getLastUpdateMillis() {
        // Returns the timestamp exactly as it was given, not rounded to the date shown.
        return lastUpdateMillis;
    }


}
