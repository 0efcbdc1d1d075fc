package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View which displays one graduation of the timeline scale: a timestamp label followed by ticks,
 * coloured for portrait or landscape.
 */
public class TickScaleView extends FrameLayout
{
    private long timestamp;
    private Paint paint;
    private boolean portrait = true;
    /**
     * 5dp, converted to pixels in the constructor.
     */
    private int labelInset = 5;
    private float startFraction = 0;
    private float endFraction = 1;

    private TextView labelView;
    private FrameLayout labelContainer;
    private ArrayList<TickMark> ticks = new ArrayList<TickMark>();
    private HashMap<String, Integer> strokeColors = new HashMap<String, Integer>();

    private float density;

    /**
     * @param context
     * @param timestamp - time in milliseconds
     * @param width     - width in pixels of view
     */
    public TickScaleView(Context context, long timestamp, int width)
    {
        super(context);
        this.timestamp = timestamp;
        this.density = getResources().getDisplayMetrics().density;
        labelInset = (int) (labelInset * density);
        paint = new Paint();
        paint.setStrokeWidth(density);

        strokeColors.put("smallStrokePortrait", Color.rgb(199, 205, 210));
        strokeColors.put("smallStrokeLandscape", Color.rgb(106, 106, 112));
        strokeColors.put("bigStrokePortrait", Color.rgb(177, 185, 191));
        strokeColors.put("bigStrokeLandscape", Color.rgb(155, 164, 170));
        strokeColors.put("labelPortrait", Color.rgb(155, 164, 170));
        strokeColors.put("labelLandscape", Color.rgb(230, 234, 237));

        setWillNotDraw(false);

        // Six ticks per view: the first, at the labelled time, is 0.75 tall, the rest 0.4. Example
        // at width 300, density 2: x = 2, 52, 102..., heights 30 and 16.
        int count = 6;

        for (int i = 0; i < count; i++)
        {
            float mult = 0.4f;
            if (i == 0)
                mult = 0.75f;
            int xPos = (int) (density + (float) width * i / count);
            addTick(context, mult, xPos);
        }
        addLabel(context, TimeFormatter.formatTime(timestamp));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Truncated density; lines start three strokes below the top.
        int strokeSize = (int) getResources().getDisplayMetrics().density;

        int i = 0;

        for (TickMark tick : ticks)
        {
            // Only ticks strictly inside the shown fraction are drawn; index 0 uses the big
            // colour.
            if ((int) (getWidth() * startFraction) < tick.getPosition() && tick.getPosition() < (int) (getWidth() * endFraction))
            {
                // The built key must match a key put in the constructor, or get returns null and
                // unboxing throws.
                paint.setColor(strokeColors.get((i == 0 ? "big" : "small") + "Stroke" + (portrait ? "Portrait" : "Landscape")));
                canvas.drawLine(tick.getPosition(), strokeSize * 3, tick.getPosition(), tick.getHeight(), paint);
            }
            i++;
        }
    }

    /**
     * adds a vertical line at xPosition, with a height relative to "mult"
     *
     * @param mult      - relative size
     * @param xPosition - where to place line
     */
    private void addTick(Context context, float mult, int xPosition)
    {
        TickMark tick = new TickMark(xPosition, (int) ((20) * density * mult));
        ticks.add(tick);
    }

    /**
     * adds a label to the view
     * @param context
     * @param text
     */
    private void addLabel(Context context, String text)
    {
        int textHeight = (int) (12 * density);

        labelContainer = new FrameLayout(context);

        // getWidth() is 0 before the first layout; setRange recomputes this width.
        LayoutParams containerParams = new LayoutParams(this.getWidth() - labelInset, textHeight);
        containerParams.leftMargin = labelInset;
        containerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(labelContainer, containerParams);

        labelView = new TextView(context);
        labelView.setText(text);
        labelView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        labelView.setTextColor(strokeColors.get("labelPortrait"));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        LayoutParams textLayoutParams = new LayoutParams(this.getWidth() - labelInset, textHeight);
        labelContainer.addView(labelView, textLayoutParams);
    }

    /**
     * sets the label of the view to a text value corresponding to the provided time-stamp
     * @param timestamp
     */
    public void setTimestamp(long timestamp)
    {
        // Changes the label only; tick positions stay.
        this.timestamp = timestamp;
        labelView.setText(TimeFormatter.formatTime(timestamp));
    }

    public long getTimestamp(){
        return this.timestamp;
    }

    /**
     * switches the tick and label colours between portrait and landscape.
     * @param portrait
     */
    public void setStyle(boolean portrait)
    {
        // The label colour changes now; ticks take the new colour on their next draw.
        this.portrait = portrait;
        labelView.setTextColor(strokeColors.get("label" + (portrait ? "Portrait" : "Landscape")));
    }

    /**
     * limits the drawn ticks and the label to the given fractions of the view's width.
     * @param minFractionShown
     * @param maxFractionShown
     */
    public void setRange(float minFractionShown, float maxFractionShown)
    {
        // Example: width 300, inset 10, range 0.5 to 1 gives a container at 150, 290 wide, and
        // text margin -140. The text stays 10 px from the view's left and is clipped by the
        // container.
        this.startFraction = minFractionShown;
        this.endFraction = maxFractionShown;

        int left = (int) (minFractionShown * (float) this.getWidth());
        if (left < labelInset)
            left = labelInset;

        LayoutParams containerParams = (LayoutParams) labelContainer.getLayoutParams();
        // A max of 0 hides the label; negative widths clamp to 0.
        containerParams.width = maxFractionShown == 0 ? 0 : (int) (maxFractionShown * (float) this.getWidth() - labelInset);
        if (containerParams.width < 0)
            containerParams.width = 0;
        containerParams.leftMargin = left;
        labelContainer.setLayoutParams(containerParams);

        LayoutParams textLayoutParams = (LayoutParams) labelView.getLayoutParams();
        textLayoutParams.leftMargin = labelInset - left;
        labelView.setLayoutParams(textLayoutParams);
    }

}
