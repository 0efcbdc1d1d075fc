/*
 * Draws a card's outline and, when a progress is set, a bottom track with a blue fill sized by
 * that progress; -1 means no progress. clampProgress stores a value and decides the highlight,
 * which onDraw shows as a thicker, brighter outline.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

public class ProgressBarView extends FrameLayout
{
    private static final int accentColor = Color.rgb(43, 156, 216);
    private int strokeWidth = 2;
    private Paint paint;
    private boolean highlighted = false;
    private float progress = -1;

    public ProgressBarView(Context context)
    {
        super(context);

        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this is 4 px, and the unhighlighted outline uses integer 4 * 3 / 4 = 3 px.
        strokeWidth = (int) (strokeWidth * density);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        boolean highlight = (progress != -1f && highlighted);
        float lineWidth = highlight ? strokeWidth : strokeWidth * 3 / 4;
        paint.setAlpha(highlight ? 200 : 100);
        paint.setStrokeWidth(lineWidth);
        // Insetting by half the line width keeps the stroke inside the view bounds.
        float padding = lineWidth / 2;
        canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding, paint);

        if (progress != -1f)
        {
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(strokeWidth, getHeight() - strokeWidth * 2, getWidth() - strokeWidth, getHeight() - strokeWidth, paint);
            paint.setColor(accentColor);
            paint.setAlpha(255);
            // The fill ends at progress times width, so 0.5 on a 200 px view ends at x = 100.
            canvas.drawRect(0, getHeight() - strokeWidth * 2, progress * getWidth(), getHeight(), paint);
        }
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
        requestLayout();
        invalidate();
    }

    /**
     * Values above 0.98 become 1. Exactly 0 is returned as 0 but stores -1, which hides the bar.
     * -1 passes through with the stored value unchanged. Only the remaining values set the
     * highlight.
     */
    public float clampProgress(float progress)
    {
        highlighted = false;

        if (progress == -1)
            return -1;

        if (progress > 0.98)
        {
            this.progress = 1;
            return 1;
        }

        if (progress == 0f)
        {
            this.progress = -1;
            return 0;
        }

        highlighted = true;
        this.progress = progress;
        return this.progress;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }
}
