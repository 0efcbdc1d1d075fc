/*
 * Draws a horizontally scrolling time scale from seven TickScaleView segments that are reused as
 * they wrap around, along with a history background, a band of motion-event icons and a live
 * marker. The position is kept as a pixel scrollOffset. scrollBy wraps it to give each segment its
 * left margin and timestamp, and derives centreTime from the segment under the screen centre.
 * range is the span in ms across the screen, and each segment covers range/6. Seeks clamp the time
 * between the history start and one minute before now, shift the offset, then tell the fragment. A
 * fling scrolls through scrollBy and, when it ends, asks the fragment to play from the centre.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

import com.elnotra.animation.Fling;

public class TimelineScaleView extends FrameLayout {

	private MotionEventTimeline eventProvider;
	private CvrTimelineFragment fragment;
	private HashMap<String, Integer> colors;
	private HashMap<String, Drawable> icons;
	private Drawable liveMarkerIcon;
	private TimelineTouchListener touchHandler;
	private float density;
	private ArrayList<TickScaleView> segments;
	private TimelineFling fling;
	private MotionEventItem.MotionType filter;
	
	// Configuration
	private final int segmentCount = 7;
	private int segmentWidth;
	private int segmentHeight;
	private int contentWidth;
	private long startTime;
	private long centreTime;
	/**
	 * Starts at the first preset, converted from hours to ms.
	 */
	private long range = TimeFormatter.presetHours[0] * 3600000L;
	/**
	 * Grows as the scale moves right, which shows earlier times.
	 */
	private float scrollOffset;
	private boolean portrait = true;
	/**
	 * Set when a draw finds neither edge in view, so the fades are cleared once and not on every
	 * frame, until a scroll, seek or orientation change resets it.
	 */
	private boolean pendingReset;
	/**
	 * Pixels kept clear below the event band, from the margin given to setOrientation.
	 */
	private int bottomMargin;
	
	private Paint paint;
	private Context context;
	
	public TimelineScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.colors = new HashMap<String, Integer>();
		this.segments = new ArrayList<TickScaleView>();
		
		this.scrollOffset = 0;
		this.icons = new HashMap<String, Drawable>();
		
		this.pendingReset = false;
		this.bottomMargin = 0;
		this.filter = MotionEventItem.MotionType.ALL;
		
		this.context = context;
		this.fling = new TimelineFling();
		
		density = getResources().getDisplayMetrics().density;	
		
		paint = new Paint();
		
		colors.put("historyBGPortrait", Color.WHITE);
		colors.put("historyBGLandscape", Color.argb(190, 0, 0, 0));
		colors.put("liveMarker", Color.rgb(0x1E, 0xE2, 0xC9));
		colors.put("topBorderPortrait", Color.rgb(0xA4, 0xA4, 0xA4));
		colors.put("topBorderLandscape", Color.rgb(0x6A, 0x6A, 0x70));
		colors.put("bottomBorderPortrait", Color.rgb(0xC7, 0xCD, 0xD2));
		colors.put("bottomBorderLandscape", Color.TRANSPARENT);
		colors.put("motionEventContainerPortrait", Color.rgb(238, 241, 243));
		colors.put("motionEventContainerLandscape", Color.argb(125, 0, 0, 0));
		
		liveMarkerIcon = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_icon_cvr_live"), null);
		liveMarkerIcon.setTint(Color.rgb(0x1E, 0xE2, 0xC9));
				
		// Set up event drawables array
		try {
			VectorDrawableCompat unknown = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_motion_event_unknown"), null);
			VectorDrawableCompat people = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_motion_event_people"), null);
			VectorDrawableCompat vehicles = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_motion_event_vehicles"), null);
			VectorDrawableCompat pets = VectorDrawableCompat.create(this.getResources(), ResourceLookup.getResourceId("drawable", "ic_motion_event_pets"), null);
			
			// Keys are a type name, an orientation and an optional "Small" suffix, the same way
			// onDraw builds iconKey; the unknown drawable is shared by every size and orientation.
			icons.put("Portrait", 		unknown);
			icons.put("peoplePortrait",	loadDrawable("ic_cvr_icon_people_on_white"));
			icons.put("vehiclesPortrait", loadDrawable("ic_cvr_icon_vehicles_on_white"));
			icons.put("petsPortrait", 	loadDrawable("ic_cvr_icon_pets_on_white"));
			
			icons.put("Landscape", 		unknown);
			icons.put("peopleLandscape",	loadDrawable("ic_cvr_icon_people_on_black"));
			icons.put("vehiclesLandscape",	loadDrawable("ic_cvr_icon_vehicles_on_black"));
			icons.put("petsLandscape",	loadDrawable("ic_cvr_icon_pets_on_black"));
			
			icons.put("PortraitSmall", 		unknown);
			icons.put("LandscapeSmall", 	unknown);
			icons.put("peoplePortraitSmall",	people);
			icons.put("peopleLandscapeSmall",	people);
			icons.put("vehiclesPortraitSmall",	vehicles);
			icons.put("vehiclesLandscapeSmall",	vehicles);
			icons.put("petsPortraitSmall",	pets);
			icons.put("petsLandscapeSmall",	pets);
		} catch (XmlPullParserException | IOException e) {}
		
		// A FrameLayout skips onDraw by default; clearing this flag makes it run.
		this.setWillNotDraw(false);
		
		// Built in the constructor from the display width, before attach supplies the fragment and
		// events.
		buildSegments();
	}
	
	private Drawable loadDrawable(String name) throws IOException, XmlPullParserException {
		return Drawable.createFromXml(this.getResources(), getResources().getXml(getResources().getIdentifier(name, "drawable", context.getPackageName())));
	}
	
	public void attach(CvrTimelineFragment fragment, TimelineTouchListener touchHandler, MotionEventTimeline events) {
		this.fragment = fragment;
		this.touchHandler = touchHandler;
		this.eventProvider = events;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		String orientation = portrait ? "Portrait" : "Landscape";
		
		long currentTime = getNowTime();
		long historyStart = getCVRStartTime();
		// A coordinate far off screen, used when an edge is not in view.
		float outside = 100000;
		long lineStart = centreTime - range / 2;
		boolean containsStart = (lineStart <= historyStart && historyStart <= (lineStart + range));
		boolean containsNow = (lineStart <= currentTime && currentTime <= (lineStart + range));
	 
		float start, now;
		
		// The live edge takes priority, and segments right of it are faded. Otherwise the history
		// start fades the segments left of it, or both sides stay full. Example: with centre = now
		// - range/4, now sits at fraction 0.75, which is 810 px plus 1.5 dp on a 1080 px view.
		if (containsNow) {
			now = (float) (timeToFraction(currentTime)*this.getWidth() + 1.5*density);
			
			this.updateSegmentFades(-outside, now);			
			pendingReset = false;
			start = -outside;
		} else if (containsStart) {
			start = (int) (timeToFraction(historyStart)*this.getWidth());
			
			this.updateSegmentFades(start, outside);
			pendingReset = false;
			now = outside;
		} else {
			if (!pendingReset) {
				pendingReset = true;
				this.updateSegmentFades(-outside, outside);
			}
			now = outside;
			start = -outside;
		}
		
		// Background section of timeline marker
		paint.setColor(colors.get("historyBG" + orientation));
		canvas.drawRect(0, 0, this.getWidth(), 20*density + this.getHeight(), paint);
		
		//Border lines
		paint.setStrokeWidth(density);
		
		paint.setColor(colors.get("topBorder" + orientation));
		// The cast applies to density before halving: density 2.625 gives 2/2 = 1 px.
		canvas.drawLine(0, (int)density/2, getWidth(), (int)density / 2, paint);
		
		paint.setColor(colors.get("bottomBorder" + orientation));
		canvas.drawLine(0, this.getHeight()-(int)density/2, getWidth(), this.getHeight()-(int)density/2, paint);		
		
		// Motion events container
		paint.setStrokeWidth(16*density);
		paint.setColor(colors.get("motionEventContainer" + orientation));
		
		// A 16 dp band centred 16 dp above the usable bottom, cut at the history start and at now
		// when they are in view.
		canvas.drawLine(containsStart ? start : 0, getHeightExMargin() - 16*density, containsNow ? now : getWidth(), getHeightExMargin() - 16*density, paint);
		
		// Motion events
		// Create an overscan width so that icons drawn near the edges do not disappear abruptly when they cross the edge
		long overscanDuration = range / 10;
		long firstStart = centreTime - range / 2 - overscanDuration;
		long lastStart = range + firstStart + (overscanDuration * 2);		
		
		int width = this.getResources().getDisplayMetrics().widthPixels;
		
		MotionEventItem item;
		
		paint.setColor(colors.get("historyBGLandscape"));
		
		// The loop breaks at the first event past lastStart, so the events must come in ascending
		// time order, or later events in view are skipped.
		for (Iterator<MotionEventItem> it = eventProvider.getEvents().iterator(); it.hasNext(); ) {
			item = it.next();
			
			// Stop drawing motion events if after last in view
			if (item.getTimeMillis() > lastStart) {
				break;
			}
			
			// Check if start of event in range
			if (firstStart <= item.getTimeMillis() && (filter == MotionEventItem.MotionType.ALL || filter == item.getType())) {
				// Get drawable
				MotionEventItem.MotionType type = item.getType();
				boolean unknown = type == MotionEventItem.MotionType.UNKNOWN;				
				// Integer division, so this is true only for ranges of at least 1 h and under 2 h;
				// those ranges use 16 dp icons without the "Small" key, and unknown events always
				// use 10 dp.
				boolean largeScale = (this.range / (3600*1000) == 1);
				String iconKey = MotionEventItem.nameOfType(type) + orientation + (largeScale ? "" : "Small");
				Drawable icon = icons.get(iconKey);
				
				// Unknown events only have one size (small) but scalable (yes/no)
				boolean small = (!unknown && largeScale) ? false : true;
				int size = small ? 10 : 16;
				int yMargin = small ? 32 - 11 : 32 - 8;
				
				// Work out positioning
				int left = (int) ((timeToFraction(item.getTimeMillis())*width + size/2*density));
				
				// Draw
				icon.setBounds(0, 0, (int)(size*density), (int)(size*density));
				// Undone by the exact inverse after drawing, so later drawing uses the
				// untranslated canvas.
				canvas.translate(left - size*density, getHeightExMargin() - yMargin*density);
				icon.draw(canvas);
				canvas.translate(-left + size*density, -(getHeightExMargin() - yMargin*density));
			}
		}
		
		// Live bar (if visible)
		paint.setStrokeWidth(3*density);
		paint.setColor(colors.get("liveMarker"));
		
		// A vertical line, two short diagonal strokes and the icon drawn just right of the line.
		if (containsNow) {
			//Lines
			canvas.drawLine(now, density, now, getHeightExMargin(), paint);
			canvas.drawLine(now, 23*density, now + 4*density, 19*density, paint);
			canvas.drawLine(now, 17*density, now + 3*density, 20*density, paint);
			//Icon
			liveMarkerIcon.setBounds(0, 0, (int)(27*density), (int)(12*density));
			canvas.translate(now + 6*density, 14*density);
			liveMarkerIcon.draw(canvas);
			canvas.translate(-now - 6*density, -14*density);
		}
	}
	
	/**
	 * Sets each segment's visible fraction. Example: a segment at x=100 and 180 wide with end=190
	 * keeps 0 to 0.5. The end is checked before the start, so a segment is only trimmed on one
	 * side.
	 */
	private void updateSegmentFades(float start, float end) {
		// Trim any segments that intersect cvr timeline start
		float scaleStart, scaleEnd;
		for (TickScaleView segment : segments) {
			scaleStart = 0.0f;
			scaleEnd = 1.0f;
			
			// Too far right?
			if (segment.getX() > end) {
				scaleEnd = 0;
			} else if (segment.getX() + segment.getWidth() > end) {
				// Partially oversized?
				scaleEnd = (end - segment.getX()) / segment.getWidth();
			} else if (segment.getX() + segment.getWidth() < start) {
				// Too far left
				scaleEnd = 0;
			} else if (segment.getX() < start) {
				// Partially oversized left?
				scaleStart = (start - segment.getX()) / segment.getWidth();
			}
			segment.setRange(scaleStart, scaleEnd);
		}
	}
	
	public void buildSegments() {
		// Six segments fill the screen and a seventh is spare for wrapping. Example: a width of
		// 1080 gives 180 px segments and 1260 px of content.
		segmentWidth = this.getResources().getDisplayMetrics().widthPixels / 6;
		contentWidth = segmentWidth * segmentCount;
		segmentHeight = (int)(20*density);
		
		// Calculate earliest segment start time; all segment times tick up from this, in 
		// factors of the smallest scale interval
		long smallestScale = TimeFormatter.presetHours[TimeFormatter.presetHours.length - 1] * 3600000L;
		startTime = this.getCVRStartTime();
		// Moves back three of the smallest units, then drops the remainder of local time (raw zone
		// offset added) so start lies on a local boundary. Example: with a 1 h unit, 10:25 becomes
		// 10:00.
		startTime -= smallestScale * 3;	// allow space for extra segments so we can scroll left and right
		startTime -= (startTime + TimeFormatter.getTimeZone().getRawOffset()) % smallestScale;		// Align start to a smallest-scale boundary
		
		float offset;
		long time;
		int margin;
		TickScaleView segment;
		LayoutParams params;
		
		// Create segments across the scrollable area
		for (int i = 0; i < segmentCount; i++) {
			// Track left position of each segment but wrap around if greater than content width
			offset = scrollOffset + i*segmentWidth;
			// The offset is wrapped into 0..contentWidth-1 and shifted by one segment, so margins
			// run from -segmentWidth up to just under the screen width. Example: offset -50 gives
			// 1210-180 = 1030.
			margin = positiveMod(((int) offset), contentWidth) - segmentWidth;
			// Starting timestamp only; scrollBy assigns times with timeOfSegment.
			time = this.timeAt(offset);
			
			segment = new TickScaleView(this.context, time, segmentWidth);
			params = new FrameLayout.LayoutParams(segmentWidth, segmentHeight);
			params.leftMargin = margin;
			params.gravity = Gravity.TOP;
			segment.setLayoutParams(params);
			addView(segment, params);
			segments.add(segment);
		}
	}
	
	/**
	 * Scroll timeline by passed value in pixels. The scroll amount is restricted so the
	 * centre stays between the earliest available time and 1m behind the current time.
	 * @param dx scroll amount in pixels
	 * @return the scroll amount actually applied
	 */
	public float scrollBy(float dx) {
		// Limit scroll to 1 minute behind current system time in future, and limited by maxAge in past
		dx = clampScroll(dx);
		this.scrollOffset += dx;	
		pendingReset = false;
		
		int segmentX;
		
		// Adjust margin of timeline tick views
		int width = this.getResources().getDisplayMetrics().widthPixels;
		float offset;
		int margin;
		long time;
		
		for (int i = 0; i < segmentCount; i++) {
			TickScaleView segment = segments.get(i);
			offset = scrollOffset + i*segmentWidth;
			margin = positiveMod(((int) offset), contentWidth) - segmentWidth;
			LayoutParams params = (LayoutParams) segment.getLayoutParams();
			params.leftMargin = margin;
			segment.setLayoutParams(params);
			
			time = this.timeOfSegment(i, offset);
			
			// Update timestamp of block, reset view
			if (time != segment.getTimestamp()) {
				segment.setTimestamp(time);
			}
			
			// Margins are 180 px apart modulo the content, so exactly one segment has its left
			// edge in [width/2 - segmentWidth, width/2) and covers the centre. Example: margin 450
			// on 1080 px gives (540-450)/180 = 0.5, so centreTime = its time + half a segment
			// duration.
			segmentX = width / 2 - segmentWidth;
			
			if (segmentX <= margin && margin < width / 2) {
				centreTime = time + (long) (((float)(width/2 - margin) / (float)segmentWidth)*getSegmentDuration());
			}
		}
		return dx;
	}
	
	private float clampScroll(float dx) {
		// Time gaps are converted to pixels through the segment duration. A negative dx moves
		// later and is capped by the gap to now, and a positive dx is capped by the gap back to
		// the history start. Example: 10 min segments 180 px wide with the centre 5 min before now
		// allow 90 px.
		float maxScrollRightwardsPx = (float)(getNowTime() - centreTime) / getSegmentDuration()*segmentWidth,
			  maxScrollLeftwardsPx = (float)(centreTime - getCVRStartTime()) / getSegmentDuration()*segmentWidth;
		
		if (dx < 0 && Math.abs(dx) > maxScrollRightwardsPx) {
			dx = -maxScrollRightwardsPx;
		} else if (dx > 0 && dx > maxScrollLeftwardsPx) {
			dx = maxScrollLeftwardsPx;
		}
		return dx;
	}
	
	private long timeAt(float x) {
		float location = (x / segmentWidth);
		float timeOffset = (location) * getSegmentDuration();
		return (long) (startTime - timeOffset);
	}
	
	/**
	 * Java % keeps the dividend's sign. -50 mod 1260 gives 1210, and -1260 gives 0.
	 */
	private int positiveMod(int y, int x) {
		return (y%x+x) % x;
	}
	
	private long getNowTime() {
		// Now is held one minute behind the clock, so the history start works out to the clock
		// minus maxAgeMillis.
		return System.currentTimeMillis() - 60000;
	}
	
	private long getCVRStartTime() {
		return this.getNowTime() - TimeFormatter.maxAgeMillis + 60000;
	}
	
	private long timeOfSegment(int segment, float scrollPos) {
		// Each full wrap of the content moves a segment's slot by seven durations. Example: offset
		// 1300 on 1260 px gives index i-7.
		long offset = (long) (segment - Math.floor(scrollPos/contentWidth) * segmentCount);
		return this.startTime + this.getSegmentDuration()*offset;
	}
	
	private void shiftToTime(long time) {
		// How many pixels to shift?
		float pixels = (centreTime - time);	
		float pixelShift = pixels / (float)getSegmentDuration() * segmentWidth;
		this.scrollOffset += pixelShift;
	}
	
	/**
	 * Return the duration/timespan of each scrollable segment in millis.
	 * @return segment duration in millis
	 */
	private long getSegmentDuration() {
		// Divided by six, not seven, so the six visible segments span exactly range. Example: 1 h
		// gives 10 min.
		return this.range / (segmentCount-1);
	}
	
	private int getHeightExMargin() {
		return this.getHeight() - bottomMargin;
	}
	
	/**
	 * The x fraction maps to an offset from the centre. Example: a quarter of the width seeks to
	 * centre - range/4.
	 */
	public void seekToPixel(int x) {
		float pct = (float) x / (float)getWidth();
		float millis = pct * range;
		long time = centreTime + (int) (millis - range/2);
		this.seekTo(time);
	}

	public void stepCentreTime(boolean forward) {
		// Steps of 15 s.
		seekTo(centreTime + (forward ? 1 : -1) * 15000);
	}
	
	public void seekTo(long time) {
		pendingReset = false;
		
		// Check if outside playable range
		long now = this.getNowTime();
		long start = this.getCVRStartTime();
		
		if (time > now)
			time = now;
		else if (time < start)
			time = start;	
		
		// scrollBy(0) only re-lays the segments and recomputes centreTime. fragment.seekTo then
		// scrolls this view to the same time and reloads the stream.
		shiftToTime(time);
		scrollBy(0);
		fragment.seekTo(time);
	}
	
	public void setRange(long ms) {
		long oldRange = range;
		range = ms;
		// Scales by the ratio of the ranges, e.g. 6 from 6h to 1h and 1/6 from 1h to 6h, keeping
		// the centre time.
		scrollOffset *= (float) oldRange / range;
		// Then shifts by (4·old/new - 4) segment widths, for example 20 widths from 6 h to 1 h and
		// none when the range is unchanged.
		scrollOffset -= ((float) oldRange*4 / range - 4)*segmentWidth;
		scrollBy(0);
	}
	
	public long getCentreTime() {
		return centreTime;
	}
	
	/**
	 * 0 at the left edge, 0.5 at the centre and 1 at the right; times outside the view fall below
	 * 0 or above 1.
	 */
	public float timeToFraction(long ts) {
		long firstStart = centreTime - range/2;
		long relative = ts - firstStart;
		return (float)relative / (float)range;
	}
	
	public long getRange() {
		return range;
	}
	
	public void setFilter(MotionEventItem.MotionType filter) {
		this.filter = filter;
		invalidate();
	}
	
	/**
	 * The segments are rebuilt because their width comes from the display width, which changes
	 * with rotation.
	 */
	public void setOrientation(boolean portraitMode, int margin) {
		portrait = portraitMode;
		pendingReset = false;
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		bottomMargin = (int)(margin*metrics.density);
		
		for (TickScaleView tick : segments) {
			this.removeView(tick);
		}
		
		segments.clear();
		
		// Calculate multiplier to convert existing pixel scroll position to the new aspect ratio
		float scrollMult = (float)(metrics.widthPixels / 6) / (float)(metrics.heightPixels / 6);
		scrollOffset *= scrollMult;
		this.buildSegments();
		
		for (TickScaleView tick : segments) {
			tick.setStyle(portraitMode);
		}
		
		scrollBy(0);
	}
	
	/**
	 * Also called by the fragment's shutdown; it cancels the fling before dropping the handler
	 * that shouldStop reads.
	 */
	public void release() {
		fling.cancel();
		this.touchHandler = null;
		fragment.detachTouchHandler();
	}
	
	public void startFling(float velocity) {
		// Velocity is divided by 100 before the fling starts.
		fling.flingX(velocity/100f);
	}
	
	public boolean isSwiping() {
		return (fling != null && fling.isRunning());
	}
	
	/**
	 * Each fling step scrolls by the velocity and returns the clamped amount actually applied. At
	 * its end the fling plays from the centre and records the swipe direction.
	 */
	private class TimelineFling extends Fling {
		@Override
		public float[] transformVelocity(float[] velocity) {
			float dx = TimelineScaleView.this.scrollBy(velocity[0]);
			return new float[]{dx, 0};	
		}
		
		@Override
		public void onFlingEnd() {
			fragment.pauseAtCentre();
			CVRVideoPlayer.trackEvent("timeline-swiped-" + (direction == Direction.LEFT ? "left" : "right"));
		}
		
		@Override
		public boolean shouldStop() {
			// Stop swipe if user touches screen
			return TimelineScaleView.this.touchHandler.isTouching();
		}
	}
}
