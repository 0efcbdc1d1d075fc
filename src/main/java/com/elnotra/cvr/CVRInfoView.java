/*
 * Shows a clock reading for one instant: a row holding a motion icon and the time, followed by a
 * smaller, dimmed date line. update() fills both texts from one timestamp and records whether
 * motion occurred. The two apply methods swap the text colours and set the icon from that record.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CVRInfoView extends LinearLayout {

    private final int largeTextSize = 16;
    private final int smallTextSize = 12;

    /**
     * Default and highlight colours all start white; only setTextColor changes any of them, and
     * only the default pair.
     */
    private int defaultColor = Color.WHITE;
    private int defaultSubColor = Color.WHITE;
    private int highlightColor = Color.WHITE;
    private int highlightSubColor = Color.WHITE;

    private TextView dateText;
    private TextView timeText;
    private ImageView icon;
    /**
     * Holds the last motion flag from update(), so both colour switches give the icon the same
     * visibility update() chose.
     */
    private boolean iconVisible;

    /**
     * Twelve-hour time with seconds and an AM/PM marker; update() lowercases it, for example
     * 3:04:05 pm in an English locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");

    public CVRInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Times are shown in the zone that TimeFormatter reports when the view is built.
        timeFormat.setTimeZone(TimeFormatter.getTimeZone());

        // The icon is 14 by 20 dp; the time text has 16 dp on its left and 30 dp on its right.
        int timeLeftMargin = (int) (16 * getResources().getDisplayMetrics().density);
        // dp values become pixels through the display density; at density 2.0, 30 dp is 60 px, and
        // the cast drops any fraction.
        int timeRightMargin = (int) (30 * getResources().getDisplayMetrics().density);
        int iconHeight = (int) (20 * getResources().getDisplayMetrics().density);
        int iconWidth = (int) (14 * getResources().getDisplayMetrics().density);

        LinearLayout hbox = new LinearLayout(context);
        hbox.setOrientation(HORIZONTAL);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The icon starts hidden until update() reports motion; INVISIBLE rather than GONE keeps
        // its 14 dp slot, so the time text does not shift.
        icon.setVisibility(INVISIBLE);

        Drawable drawable = DrawableCompat.wrap(VectorDrawableCompat.create(getResources(),
                ResourceLookup.getResourceId("drawable", "ic_motion"), null));
        // The icon is tinted a fixed orange in code, overriding the colours in the vector
        // resource.
        DrawableCompat.setTint(drawable, Color.rgb(253, 129, 36));

        icon.setImageDrawable(drawable);

        LayoutParams layoutParams = new LayoutParams(iconWidth, iconHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        hbox.addView(icon, layoutParams);

        timeText = new TextView(context);
        timeText.setText("");
        timeText.setTextColor(defaultColor);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeTextSize);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = timeLeftMargin;
        layoutParams.rightMargin = timeRightMargin;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        hbox.addView(timeText, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(hbox, layoutParams);

        dateText = new TextView(context);
        dateText.setText("");
        dateText.setTextColor(defaultSubColor);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
        // The date is drawn at 75% opacity on top of its colour, so it stays dimmer than the time
        // even when both use the same colour.
        dateText.setAlpha(0.75f);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(dateText, layoutParams);
    }

    public void applyDefaultColors() {
        timeText.setTextColor(defaultColor);
        dateText.setTextColor(defaultSubColor);
        icon.setVisibility(iconVisible ? VISIBLE : INVISIBLE);
    }

    public void applyHighlightColors() {
        timeText.setTextColor(highlightColor);
        dateText.setTextColor(highlightSubColor);
        icon.setVisibility(iconVisible ? VISIBLE : INVISIBLE);
    }

    public void update(long timeMillis, boolean motion) {
        Date date = new Date(timeMillis);
        timeText.setText(timeFormat.format(date).toLowerCase());
        dateText.setText(TimeFormatter.formatDate(timeMillis));
        icon.setVisibility(motion ? VISIBLE : INVISIBLE);
        iconVisible = motion;
    }

    public void setTextColor(int color) {
        // Takes effect only on the next applyDefaultColors() call; text already shown keeps its
        // colour, and the highlight colours stay white.
        defaultColor = defaultSubColor = color;
    }
}
