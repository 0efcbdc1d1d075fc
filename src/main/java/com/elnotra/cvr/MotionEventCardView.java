/*
 * Builds one carousel card as a stack of child views over a thumbnail: a gradient shade, a time
 * label, a placeholder block (icon, "no events" text and a date-range label), a selection strip on
 * the left and a ProgressBarView outline on top. computeDimensions fills the static sizes that the
 * constructor reads, so it has to run before any card is built. setMotionEvent rebinds a reused
 * card to an item, resets every overlay and picks the card type. setThumbnail and
 * loadThumbnailIfNeeded fill in the image, and updateProgress maps a playback time onto the item's
 * 45-second window and the bar.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * View that represents a card on the motion event carousel
 */
public class MotionEventCardView extends FrameLayout
{
    /**
     * Shared by every card and zero until computeDimensions runs; the constructor's layout params
     * read them.
     */
    public static int thumbWidth;
    public static int thumbHeight;
    public static int stripWidth;
    private static int stripHeight;
    public static int horizontalInset;
    public static int smallMargin;
    public static int cardWidth;

    private ImageView thumbnail;
    private TextView timeLabel;
    private LinearLayout placeholderContainer;
    private TextView dateLabel;
    private TextView noEventsLabel;
    private View selectionView;
    private ProgressBarView progressBar;
    private View shade;
    private ImageView placeholderIcon;

    private CardType type;
    private MotionEventItem motionEvent;

    /**
     * Stays -1 until setMotionEvent gives the card an index.
     */
    private int motionEventIndex = -1;

    public static void computeDimensions(Context context)
    {
        // Sizes are in dp scaled by density. At density 2 the thumbnail is 267 by 150 px (16:9 of
        // a 75 dp height) and the strip is 4 by 100. horizontalInset is round(4 / 2 + 14) = 16,
        // smallMargin is 14 and cardWidth is round(266.67 + 14) = 281.
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        float listItemHeight = 75 * density;
        float listItemWidth = (16 * listItemHeight) / 9;
        float selectorWidth = 2 * density;
        float extraMargin = 7 * density;
        thumbWidth = Math.round(listItemWidth);
        thumbHeight = Math.round(listItemHeight);
        stripWidth = Math.round(selectorWidth);
        stripHeight = Math.round(50 * density);
        horizontalInset = Math.round(selectorWidth / 2.0f + extraMargin);
        smallMargin = Math.round(extraMargin);
        cardWidth = Math.round(listItemWidth + extraMargin);
    }

    public enum CardType
    {
        MOTION_EVENT, PLACEHOLDER
    }

    public MotionEventCardView(Context context)
    {
        super(context);
        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnail = new ImageView(context);
        // Semi-transparent black fills the slot while no bitmap is set; the same horizontal insets
        // are reused for the progress bar so both line up.
        thumbnail.setBackgroundColor(Color.argb(181, 0, 0, 0));
        layoutParams.leftMargin = horizontalInset;
        layoutParams.rightMargin = horizontalInset;
        addView(thumbnail, layoutParams);

        shade = new View(context);
        shade.setBackground(getResources().getDrawable(ResourceLookup.getResourceId("drawable","ic_cvr_mev_gradient"), null));
        // The shade and time label stay hidden until setThumbnail shows them together with an
        // image.
        shade.setVisibility(INVISIBLE);
        // Half as tall as the thumbnail and centered horizontally over it.
        LayoutParams shadeLayoutParams = new LayoutParams(thumbWidth, thumbHeight / 2);
        shadeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(shade, shadeLayoutParams);

        timeLabel = new TextView(context);
        timeLabel.setTextColor(Color.WHITE);
        timeLabel.setVisibility(View.INVISIBLE);
        LayoutParams timeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        timeParams.topMargin = (int) (4 * density);
        timeParams.leftMargin = (int) (9 * density) + horizontalInset;
        addView(timeLabel, timeParams);

        placeholderContainer = new LinearLayout(context);
        placeholderContainer.setOrientation(LinearLayout.VERTICAL);
        placeholderContainer.setVisibility(View.INVISIBLE);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER;
        addView(placeholderContainer, containerParams);

        placeholderIcon = new ImageView(context);
        placeholderIcon.setScaleType(ImageView.ScaleType.FIT_XY);

        int iconId = ResourceLookup.getResourceId("drawable", "ic_icon_any_time");
        Drawable anyTimeDrawable = VectorDrawableCompat.create(getResources(), iconId, null);
        // The vector icon is wrapped before tinting so DrawableCompat.setTint applies on older
        // platforms as well.
        anyTimeDrawable = DrawableCompat.wrap(anyTimeDrawable);
        DrawableCompat.setTint(anyTimeDrawable, Color.rgb(199, 205, 210));
        placeholderIcon.setImageDrawable(anyTimeDrawable);
        int dimension = (int) (26 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dimension, dimension);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        placeholderContainer.addView(placeholderIcon, iconParams);

        noEventsLabel = new TextView(context);
        noEventsLabel.setTextColor(Color.rgb(221, 226, 230));
        noEventsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        noEventsLabel.setText(TimeFormatter.translate("noEvents"));
        LinearLayout.LayoutParams noEventsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        noEventsParams.gravity = Gravity.CENTER_HORIZONTAL;
        placeholderContainer.addView(noEventsLabel, noEventsParams);

        dateLabel = new TextView(context);
        dateLabel.setTextColor(Color.rgb(221, 226, 230));
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        dateLabel.setText("Date range");
        LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        placeholderContainer.addView(dateLabel, dateLayoutParams);

        selectionView = new View(context);
        selectionView.setBackgroundColor(Color.argb(100, 255, 255, 255));
        selectionView.setVisibility(INVISIBLE);
        // A thin strip pinned to the card's left edge and centered vertically; setMotionEvent
        // decides whether it shows.
        LayoutParams selectionParams = new LayoutParams(stripWidth, stripHeight);
        selectionParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        addView(selectionView, selectionParams);

        // Added last so its outline and bar draw above the thumbnail and labels.
        progressBar = new ProgressBarView(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = horizontalInset;
        layoutParams.rightMargin = horizontalInset;
        addView(progressBar, layoutParams);
    }

    /**
     * Returns the start time plus the played share of the 45-second window, so progress 0.5 adds
     * 22500 ms. Placeholder cards and cards without an item return -1.
     */
    public long getMotionEventTime()
    {
        if (type == CardType.MOTION_EVENT && motionEvent != null)
        {
            return motionEvent.getTimeMillis() + (long) (motionEvent.getProgress() * 45000);
        }

        return -1;
    }

    /**
     * Cards are rebound to new items, so the previous item's thumbnail load is cancelled and every
     * overlay is reset before the new item is shown; nothing of the old item stays visible.
     */
    public void setMotionEvent(MotionEventItem motionEvent, int itemIndex)
    {
        if (this.motionEvent != null)
            this.motionEvent.cancelLoad();

        this.motionEvent = motionEvent;
        this.motionEventIndex = itemIndex;
        // A null item counts as MOTION_EVENT and leaves an empty card with no bar fill.
        type = (this.motionEvent != null && this.motionEvent.isPlaceholder()) ? CardType.PLACEHOLDER : CardType.MOTION_EVENT;

        thumbnail.setImageBitmap(null);
        timeLabel.setVisibility(INVISIBLE);
        shade.setVisibility(INVISIBLE);
        placeholderContainer.setVisibility(INVISIBLE);
        selectionView.setVisibility(View.INVISIBLE);

       // The strip shows on placeholders except the one at index 0, and on motion events whose
       // selected flag is set; MotionEventTimeline sets that flag while grouping by day.
       if (type == CardType.PLACEHOLDER && itemIndex != 0)
        {
            selectionView.setVisibility(View.VISIBLE);
        }
        else if (type == CardType.MOTION_EVENT && this.motionEvent != null && this.motionEvent.isSelected())
        {
            selectionView.setVisibility(View.VISIBLE);
        }

        switch (type)
        {
            case MOTION_EVENT:
                if (this.motionEvent != null)
                {
                    timeLabel.setText(TimeFormatter.formatTime(this.motionEvent.getTimeMillis()));
                    // Draws the item's stored raw progress; the item then loads its thumbnail with
                    // this card passed as the target.
                    progressBar.setProgress(motionEvent.getRawProgress());
                    this.motionEvent.loadThumbnail(this);
                }
                else
                {
                    // -1 makes ProgressBarView draw only the outline, with no track or fill.
                    progressBar.setProgress(-1f);
                }
                break;
            case PLACEHOLDER:
                placeholderContainer.setVisibility(VISIBLE);
                // Placeholder items carry the date-range label the timeline gave them when
                // inserting them.
                dateLabel.setText(this.motionEvent.getLabel());
                progressBar.setProgress(-1f);
                break;
        }
    }

    public MotionEventItem getMotionEvent()
    {
        return motionEvent;
    }

    public CardType getType()
    {
        return type;
    }

    public int getMotionEventIndex()
    {
        return motionEventIndex;
    }

    /**
     * May be called off the UI thread; the context must be a FragmentActivity. The time
     * label and shade appear only once an image is set.
     */
    public void setThumbnail(final Bitmap bitmap)
    {
        ((FragmentActivity) getContext()).runOnUiThread(new Runnable()
        {
            // View changes must run on the UI thread, which is why the bitmap and overlays are set
            // here.
            public void run()
            {
                thumbnail.setImageBitmap(bitmap);
                timeLabel.setVisibility(View.VISIBLE);
                shade.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Maps a playback time into the card's 45-second window; with a start of 100000 and a time of
     * 122500 it gives 0.5. Outside the window the result is -1, except that a bar highlighted on
     * the previous update snaps to 0 up to 15 s before the start, or to 1 up to 15 s after the
     * end.
     */
    public void updateProgress(long timeMs)
    {
        if (type == CardType.MOTION_EVENT && motionEvent != null)
        {
            float progress = -1;
            long startTime = motionEvent.getTimeMillis();

            if (startTime <= timeMs && timeMs <= startTime + 45000L)
            {
                progress = (float) (timeMs - startTime) / 45000.0F;
            }
            else if (progressBar.isHighlighted())
            {
                // Reads the highlight left by the previous clampProgress call. Snapping to 0 or 1
                // clears it again, so the snap happens at most once after leaving the window.
                if (startTime - 15000L < timeMs && timeMs < startTime)
                {
                    progress = 0;
                }
                else if (startTime + 45000L < timeMs && timeMs < startTime + 45000L + 15000L)
                {
                    progress = 1;
                }
            }
            // Snaps values above 0.98 to 1, hides the bar for 0, leaves -1 as is, and highlights
            // the bar only for values in (0, 0.98].
            progress = progressBar.clampProgress(progress);

            // On -1 the item's stored progress is left untouched, so getMotionEventTime keeps its
            // last position.
            if (progress != -1)
            {
                motionEvent.setProgress(progress);
            }
            // clampProgress changes the bar's value without requesting layout or redraw itself.
            progressBar.requestLayout();
        }
    }

    /**
     * Shows a bitmap the item already holds on a card whose image is still empty; it neither
     * starts nor cancels a load.
     */
    public void loadThumbnailIfNeeded()
    {
        if (motionEvent == null || thumbnail.getDrawable() != null)
            return;

        Bitmap alreadyGottenThumbnail = motionEvent.getThumbnail();
        if (alreadyGottenThumbnail != null)
            setThumbnail(alreadyGottenThumbnail);
    }
}
