/*
 * A horizontally scrolling strip of motion-event thumbnail cards that reuses a fixed set of card
 * views by wrapping them around as the strip moves. attach must run before use: it creates a
 * private timeline, subscribes to the shared one and installs the touch handler. Each
 * shared-timeline change copies the events matching the current filter, recomputes the marked
 * indices that widen the layout, and calls refresh to set the scroll bounds. scroll, driven by
 * touch, flings and callbacks, moves every card, rebinds cards whose slot now maps to another
 * event and prefetches thumbnails. Thumbnail loads set a flag under a lock that the next scroll
 * pass consumes on the UI thread.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.elnotra.animation.Fling;

import java.util.ArrayList;
import java.util.Iterator;

public class MotionEventCarouselView extends FrameLayout implements
		ThumbnailListener, MotionEventTimelineListener {
	private CarouselTouchListener touchHandler;
	private CVRVideoPlayer controller;
	private MotionEventTimeline timeline;
	private DatePickerButton datePicker;
	private UpDownButtonView upDownButton;

	private final int MAX_CLIP_COUNT = 200;
	/**
	 * totalWidth is one full cycle of all cards; firstIndex is the event bound to card 0 at zero
	 * offset; minScroll and maxScroll bound scrollOffset.
	 */
	private int totalWidth, visibleCount, firstIndex, minScroll, maxScroll;
	private float scrollOffset = 0;
	/**
	 * Replaced by the real display density in initClipViews.
	 */
	private float density = 2;

	private Context context;
	private ArrayList<MotionEventCardView> clipViews = new ArrayList<MotionEventCardView>();
	private ClipFling fling;
	private boolean clipViewShown = false;
	/**
	 * Set by scrollToEvent; lets scroll update the date picker when not dragging and lets
	 * onEventsChanged scroll back to the same event after a reload.
	 */
	private Long selectedTime;
	private final Object lock = new Object();
	/**
	 * Shared between onLoaded and scroll, so it is only read or written while holding lock.
	 */
	private boolean needsRefresh = false;
	/**
	 * Filled in ascending order, which offsetBefore relies on to stop early.
	 */
	private ArrayList<Integer> markedIndices = new ArrayList<Integer>();
	private MotionEventItem.MotionType filter = MotionEventItem.MotionType.ALL;

	public MotionEventCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		fling = new ClipFling();
		MotionEventItem.setLoadListener(this);

		// Card sizes must be computed before initClipViews reads them.
		MotionEventCardView.computeDimensions(context);
		initClipViews(context);
	}

	public void attach(CVRVideoPlayer controller,
			MotionEventTimeline sharedTimeline, UpDownButtonView upDownButton,
			DatePickerButton datePicker) {
		this.controller = controller;
		// Holds only the filtered copy of the events; the shared timeline passed in is only
		// listened to.
		this.timeline = new MotionEventTimeline();
		this.upDownButton = upDownButton;
		this.datePicker = datePicker;

		sharedTimeline.addListener(this);

		touchHandler = new CarouselTouchListener(context, this, controller);
		setOnTouchListener(touchHandler);
	}

	private void initClipViews(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((FragmentActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;
		// Uses the longer screen side so the cards still cover the screen after rotation, plus 3
		// spares for wrapping; a 1800 px side with 300 px cards gives 6 + 3 = 9 cards.
		visibleCount = (int) Math.ceil(Math.max(metrics.widthPixels,
				metrics.heightPixels)
				/ MotionEventCardView.cardWidth) + 3;
		totalWidth = visibleCount * MotionEventCardView.cardWidth;

		for (int i = 0; i < visibleCount; i++) {
			// Each card view is wider than its thumbnail by a margin and a strip on each side.
			int width = MotionEventCardView.thumbWidth
					+ (MotionEventCardView.smallMargin + MotionEventCardView.stripWidth) * 2;
			int height = MotionEventCardView.thumbHeight;
			LayoutParams params = new LayoutParams(width, height);
			// markedIndices is still empty at construction, so offsetBefore adds nothing here;
			// scroll later replaces these margins.
			params.leftMargin = MotionEventCardView.smallMargin
					+ MotionEventCardView.cardWidth * i
					+ offsetBefore(i)
					- MotionEventCardView.horizontalInset;
			params.topMargin = 0;

			MotionEventCardView card = new MotionEventCardView(context);
			addView(card, params);

			clipViews.add(card);
		}
	}

	public void refresh() {
		// Aligns the last card with the newest event; cards whose index has no event are hidden.
		firstIndex = timeline.getEventCount() - visibleCount;

		for (int i = 0; i < visibleCount; i++) {
			MotionEventItem event = timeline.getEvent(firstIndex + i);
			if (event == null) {
				clipViews.get(i).setVisibility(View.GONE);
			} else {
				clipViews.get(i).setVisibility(View.VISIBLE);
				clipViews.get(i).setMotionEvent(event,
						event == null ? -1 : firstIndex + i);
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((FragmentActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int maxLeftMargin = offsetBefore(timeline.getEventCount() - 1);
		maxScroll = (timeline.getEventCount() - visibleCount + 2) * MotionEventCardView.cardWidth
				- MotionEventCardView.horizontalInset
				- MotionEventCardView.smallMargin;
		// The range between the two bounds is what lets the oldest and newest cards both be
		// scrolled into view, counting the extra width of marked events.
		minScroll = maxScroll
				+ Math.max(metrics.widthPixels, metrics.heightPixels)
				- timeline.getEventCount() * MotionEventCardView.cardWidth
				- maxLeftMargin
				+ MotionEventCardView.smallMargin - MotionEventCardView.stripWidth;
		int extraScroll = (int) (density * 15);
		// When the content fits on screen the range collapses to one point; otherwise both ends
		// get 15 dp of slack.
		if (maxScroll <= minScroll) {
			maxScroll += extraScroll;
			minScroll = maxScroll;
		} else {
			minScroll -= extraScroll;
			maxScroll += extraScroll;
		}
		// scroll takes a delta, so this moves by minScroll from the current offset and then clamps
		// into range.
		scroll(minScroll);
		this.prefetchClips();
	}

	// Requests thumbnails for up to 32 events on either side of the visible cards
	private void prefetchClips() {
		// Finds the lowest event index shown by any card, starting from the newest event.
		int leftMost = timeline.getEventCount() - 1;
		for (int i = 0; i < visibleCount; i++) {
			int index = indexAt(i, positionOf(i));
			if (index < leftMost) {
				leftMost = index;
			}
		}
		// With leftMost 100 and 9 cards, this loop covers indices 99 down to 68 and the next one
		// covers 108 to 139.
		for (int i = leftMost - 1; i > leftMost - 32 - 1; i--) {
			if (i > 0 && !timeline.getEvent(i).hasThumbnail()) {
				timeline.getEvent(i).prefetchThumbnail();
			}
		}
		for (int i = visibleCount + leftMost - 1; i < visibleCount + leftMost
				+ 32 - 1; i++) {
			if (i < timeline.getEventCount() && !timeline.getEvent(i).hasThumbnail()) {
				timeline.getEvent(i).prefetchThumbnail();
			}
		}
	}

	private float positionOf(int i) {
		return MotionEventCardView.smallMargin + i * MotionEventCardView.cardWidth
				+ scrollOffset;
	}

	private int indexAt(int i, float position) {
		// Each full wrap of totalWidth shifts a card by visibleCount events; a position of 2.5
		// cycles gives firstIndex + i - 2 * visibleCount, and truncating toward zero keeps -0.5
		// cycles at zero shift.
		return (int) (firstIndex + i - truncateToward(position / totalWidth)
				* visibleCount);
	}

	private double truncateToward(double d) {
		return d < 0 ? Math.ceil(d) : Math.floor(d);
	}

	public void showClipView(boolean animated) {
		clipViewShown = true;
		upDownButton.animateDown();
		
		if (!controller.isControlsVisible()) {
			controller.setControlsVisible(true);
		}
		controller.setViewMode(CVRVideoPlayer.ViewMode.CLIPVIEW);

		// A duration of 0 moves the strip at once instead of animating.
		animate().translationY(-57 * density)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(animated ? 100 : 0);
	}

	public void hideClipView(boolean animated) {
		clipViewShown = false;
		upDownButton.animateUp();
		if (fling.isRunning()) {
			fling.setSpeed(6);
		}
		// Controls are only restored when the strip is fully opaque.
		if (!controller.isControlsVisible() && getAlpha() == 1) {
			controller.setControlsVisible(true);
		}
		controller.setViewMode(CVRVideoPlayer.ViewMode.TIMELINE);
		
		animate().translationY(0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(animated ? 200 : 0);
	}

	public float scroll(float distanceX) {
		scrollOffset += distanceX;
		if (clampScroll()) {
			// Reporting zero movement at a bound lets ClipFling turn this into zero velocity.
			distanceX = 0;
		}

		// Taken and cleared under the lock, so a load that completes during this pass keeps the
		// flag set for the scroll it posts.
		boolean refresh;
		synchronized (lock) {
			refresh = needsRefresh;
			needsRefresh = false;
		}

		MotionEventItem centerEvent = null;
		for (int i = 0; i < visibleCount; i++) {
			MotionEventCardView card = clipViews.get(i);
			float position = positionOf(i);

			int offset = offsetBefore(card.getMotionEventIndex());
			// The wrapped position is shifted left by two cards so wrapping cards sit off-screen;
			// with position 700, no offset, totalWidth 2700 and cardWidth 300 the margin is 100.
			int margin = ((int) position + offset) % totalWidth
					- MotionEventCardView.cardWidth * 2;
			// The card in the first slot sets the date picker, but only while dragging or when it
			// shows the selected event.
			if (margin >= 0 && margin < MotionEventCardView.cardWidth) {
				 if (isDragging() || 
						 (selectedTime != null
						 && card.getMotionEvent() != null
						 && selectedTime == card.getMotionEvent().getTimeMillis())){
					centerEvent = card.getMotionEvent();
				}
			}
			((LayoutParams) card.getLayoutParams()).leftMargin = margin;

			int eventIndex = indexAt(i, position);

			MotionEventItem event = timeline.getEvent(eventIndex);
			MotionEventItem cardEvent = card.getMotionEvent();
			// Rebinding only when the event's time differs avoids reloading a card on every scroll
			// pass.
			if ((cardEvent == null && event != null
					|| (cardEvent != null && !cardEvent.sameTimeAs(event)))) {
				card.setVisibility(event == null ? View.GONE : View.VISIBLE);
				card.setMotionEvent(event, event == null ? -1 : eventIndex);
				// Prefetches 32 events further along: lower indices for cards in the left half,
				// higher ones otherwise.
				int direction = margin < totalWidth / 2 ? -1 : 1;
				MotionEventItem prefetchEvent = timeline.getEvent(eventIndex
						+ direction * 32);
				if (prefetchEvent != null) {
					prefetchEvent.prefetchThumbnail();
				}
			}

			// After a thumbnail load every card gets a chance to load its own.
			if (refresh) {
				card.loadThumbnailIfNeeded();
			}
		}

		if (centerEvent != null) {
			datePicker.setLastUpdateMillis(centerEvent.getTimeMillis());
		}

		// Applies the leftMargin changes made above.
		requestLayout();
		return distanceX;
	}

	private boolean clampScroll() {
		if (scrollOffset < minScroll) {
			scrollOffset = minScroll;
			return true;
		} else if (scrollOffset > maxScroll) {
			scrollOffset = maxScroll;
			return true;
		}
		return false;
	}
	
	private void collectMarkedIndices(){
		markedIndices.clear();
		int count = timeline.getEventCount();
		// Starts at 1, so index 0 is never marked.
		for (int i = 1; i < count; i++) {
			MotionEventItem event = timeline.getEvent(i);
			if (event.isPlaceholder() || event.isSelected()){
				markedIndices.add(i);
			}
		}
	}
	
	// Extra horizontal space taken by the marked events up to and including the given index
	private int offsetBefore(int index) {
		int offset = 0;
		int increment = MotionEventCardView.smallMargin + MotionEventCardView.stripWidth;
		// With marked indices 3 and 7 and an increment of 10, index 5 gives 10 and index 7 gives
		// 20.
		for (int i : markedIndices) {
			if (i > index){
				break;
			} else {
				offset += increment;
			}
		}
		return offset;
	}


	public void scrollToEvent(long timeMillis) {
		selectedTime = timeMillis;
		// The distance is computed at once but applied later on the UI thread.
		final float distance = scrollTargetFor(indexOfTime(timeMillis))
				- scrollOffset;
		((FragmentActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				scroll(distance);
				// The second pass recomputes margins with the event indices the first pass just
				// bound, since offsets are read before rebinding.
				scroll(0);
				prefetchClips();
			}
		});
	}

	private float scrollTargetFor(int index) {
		// Higher indices give lower offsets; index 0 maps to maxScroll minus smallMargin.
		return maxScroll - MotionEventCardView.cardWidth * index
				- offsetBefore(index) - MotionEventCardView.smallMargin;
	}

	private int indexOfTime(long timeMillis) {
		int i = timeline.getEventCount() - 1;
		// Assumes times ascend with index; walks back from the newest event to the oldest one at
		// or after the time, and never goes below 0.
		while (i > 0 && timeMillis <= timeline.getEvent(i - 1).getTimeMillis()) {
			i--;
		}
		return i;
	}

	public void scrubClipView(float distanceX) {
		if (isClipShown()) {
			// Scrubbing only moves the strip while the clip view is shown, using a hundredth of
			// the distance as fling velocity.
			fling.flingX(distanceX / 100);
		}
	}

	public boolean onClipTapped(int x) {
		long timeMillis = -1;
		for (MotionEventCardView card : clipViews) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
			// Only the thumbnail area counts, not the side strips; the first matching card wins
			// and -1 means no hit.
			if (params.leftMargin + MotionEventCardView.smallMargin <= x
					&& x <= params.leftMargin + MotionEventCardView.smallMargin
							+ MotionEventCardView.thumbWidth) {
				timeMillis = card.getMotionEventTime();
				break;
			}
		}
		if(timeMillis != -1) {
			controller.syncTimeline(timeMillis);
			controller.setControlsVisible(false);
			CVRVideoPlayer.trackEvent("motion-event-clip-tapped");
			return true;
		}
		return false;
	}

	public void highlightEvent(long timeMillis) {
		for (MotionEventCardView card : clipViews) {
			card.updateProgress(timeMillis);
		}
	}

	public boolean isClipShown() {
		return clipViewShown;
	}

	public boolean isDragging() {
		return touchHandler.isTouching();
	}

	private class ClipFling extends Fling {
		@Override
		public float[] transformVelocity(float[] velocity) {
			// Each fling step scrolls by the x velocity; at a bound scroll returns 0, so the next
			// step's velocity is zero.
			return new float[] { scroll(velocity[0]), 0 };
		}

		@Override
		public boolean shouldStop() {
			// A new touch stops the fling.
			return touchHandler.isTouching();
		}

		@Override
		public void onFlingEnd() {
			CVRVideoPlayer.trackEvent("clipview-swiped-" + (direction == Direction.LEFT ? "left" : "right"));
		}
	}

	public void setFilter(MotionEventItem.MotionType value) {
		// Takes effect only at the next onEventsChanged, which copies events of this type.
		filter = value;
	}

	@Override
	public void onLoaded() {
		synchronized (lock) {
			// Set under the same lock scroll uses, and the scroll that consumes it is posted to
			// the UI thread.
			needsRefresh = true;
			((FragmentActivity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					scroll(0);
				}
			});
		}
	}

	@Override
	public void onEventsChanged(MotionEventTimeline timeline) {
		this.timeline.setEvents(timeline.getEventsOfType(filter));
		collectMarkedIndices();
		refresh();

		if (selectedTime != null){
			// Keeps the selected event in place after the event list is rebuilt.
			scroll(scrollTargetFor(indexOfTime(selectedTime)) - scrollOffset);
			this.prefetchClips();
		}
	}
}
