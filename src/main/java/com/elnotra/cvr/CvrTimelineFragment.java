/*
 * Fragment that keeps a scrollable timeline in step with an ExoPlayer and turns timeline positions
 * into stream requests. create stores the activity, controller, player and event provider,
 * inflates the layout and starts a poller. Every 500 ms the poller adds the player position to
 * playbackStart to get a wall-clock time, scrolls the timeline there and tells the controller
 * whether a motion event sits at that time. Seeks coming back from the timeline through seekTo or
 * pauseAtCentre set playbackStart and ask the controller to load a stream that starts there.
 * shutdown stops the poller and detaches touch handling.
 */
package com.elnotra.cvr;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Class responsible for managing the interactive timeline view.
 *
 */
public class CvrTimelineFragment extends Fragment {

	private TimelineScaleView timelineView;
	private View markerView;
	private FragmentActivity activity;
	private FrameLayout rootView;
	private Handler handler;
	private String baseUrl;
	private SimpleExoPlayer player;
	private boolean testMode = false;
	private String testUrl = "http://184.72.239.149/vod/smil:BigBuckBunny.smil/playlist.m3u8";
	private MotionEventTimeline eventProvider;
	private TimelineTouchListener touchHandler;
	private CVRVideoPlayer controller;
	
	/**
	 * Wall-clock start in ms of the stream now loaded, or -1 until a seek or pauseAtCentre sets
	 * it; getPlaybackTime adds the player position to it.
	 */
	private long playbackStart = -1;
	private long playbackPosition = 0;
	
	/**
	 * initialize must run before buildView, which reads the activity, controller and event
	 * provider that initialize stores.
	 */
	public static CvrTimelineFragment create(FragmentActivity activity, CVRVideoPlayer controller, SimpleExoPlayer player, MotionEventTimeline provider) {
		CvrTimelineFragment fragment = new CvrTimelineFragment();
		fragment.initialize(activity, controller, player, provider);
		fragment.buildView();
		return fragment;
	}
	
	public void initialize(FragmentActivity activity, CVRVideoPlayer controller, SimpleExoPlayer player, MotionEventTimeline eventProvider) {	
		this.activity = activity;
		this.controller = controller;
		this.player = player;
		this.eventProvider = eventProvider;

		// The no-argument Handler binds to the calling thread's Looper, so the poller runs on that
		// thread and the thread must have a Looper.
		this.handler = new Handler();
		this.handler.postDelayed(new PlaybackPoller(), 500);
	}
	
	private void buildView() {
		// Inflated with no parent; setExpanded later casts the layout params to
		// FrameLayout.LayoutParams, so it relies on a FrameLayout parent having supplied them.
		rootView = (FrameLayout) this.activity.getLayoutInflater().inflate(ResourceLookup.getResourceId("layout", "cvr_timeline_fragment"), null);

		this.timelineView = (TimelineScaleView) rootView.findViewById(ResourceLookup.getResourceId("id", "CVRTimelineScaleView"));		
		this.markerView = rootView.findViewById(ResourceLookup.getResourceId("id", "CVRTimelineMarker"));
		
		// The listener sits on the root frame; the timeline gets the same handler through attach
		// so its fling can stop when a touch starts.
		touchHandler = new TimelineTouchListener(activity, controller, this, timelineView);
		rootView.setOnTouchListener(touchHandler);		
		
		this.timelineView.attach(this, touchHandler, eventProvider);
	}
	
	/**
	 * The exact value "TEST_MODE" switches buildStreamUrl to the fixed test URL and leaves baseUrl
	 * unchanged; url must not be null, since equals is called on it.
	 */
	public void setStreamUrl(String url) {
		if (url.equals("TEST_MODE")) {
			this.testMode = true;
		} else {
			this.baseUrl = url;
		}
	}
	
	public void stepCentreTime(boolean forward) {
		this.timelineView.stepCentreTime(forward);
	} 
	
	/**
	 * Reloads from playbackStart without changing it, so callers set playbackStart first.
	 */
	private void notifyCentre() {
		String url = this.buildStreamUrl(TimestampParser.format(playbackStart));
		controller.loadStream(url);
	}

	/**
	 * Re-centres on the current playback time so the new scale stays on what is playing.
	 */
	public void setRange(long ms) {
		timelineView.setRange(ms);
		scrollToPlayback(getPlaybackTime());
	}
	
	/**
	 * Does nothing while the controller has a go-live request pending; otherwise the centre time
	 * becomes the new stream start.
	 */
	public void pauseAtCentre() {
		if (controller.goLiveRequested) return;
		
		controller.resetHideTimers();
		long time = timelineView.getCentreTime();
		
		playbackStart = time;
		String url = this.buildStreamUrl(TimestampParser.format(playbackStart));
		controller.loadStream(url);
	}
	
	/**
	 * Skipped during a touch or a fling so polling does not fight the gesture. Example: range
	 * 3,600,000 ms, width 1080 px, centre 60,000 ms after the timestamp gives 60000/3600000*1080 =
	 * 18 px; a positive scroll moves the centre earlier, and scrollBy may clamp it.
	 */
	public void scrollToPlayback(long timestamp) {
		if (touchHandler!=null && !touchHandler.isTouching() && !timelineView.isSwiping()) {
			// Subtract playback position from current and convert from range of timeline to distance in pixels
			long distance = timelineView.getCentreTime() - timestamp;
			int pixels = (int) ((float)distance / (float) timelineView.getRange() * getDisplayMetrics().widthPixels);
			timelineView.scrollBy(pixels);
		}
	}
	
	/**
	 * playbackStart is set first because both the scroll and the URL built in notifyCentre read
	 * it.
	 */
	public void seekTo(long unixTime) {
		playbackStart = unixTime;
		scrollToPlayback(playbackStart);
		notifyCentre();
	}

	/**
	 * The height is 52 dp when expanded and 90 dp when collapsed, and the 38 dp margin also goes
	 * to the scale and the marker. Example: at density 2 a collapsed view is 180 px tall with a 76
	 * px marker margin.
	 */
	public void setExpanded(boolean expanded) {
		int margin = expanded ? 0 : 38;
		DisplayMetrics metrics = this.getDisplayMetrics();
		int height = (int) ((52+margin) * metrics.density);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
		params.height = height;
		rootView.setLayoutParams(params);
		
		timelineView.setOrientation(expanded, margin);
		
		params = (FrameLayout.LayoutParams) markerView.getLayoutParams();
		params.bottomMargin = (int) (margin*metrics.density);
		markerView.setLayoutParams(params);
	}
	
	public String buildStreamUrl(String tstart) {
		String url = "";
				
		if (testMode) {
			url = testUrl;
		} else {
			// The start and a fixed 45-second end are joined to baseUrl with '&' and no separator
			// check.
			url = (baseUrl + "&start=" + tstart + "&end=PT45S");
		}
		return url;
	}

	/**
	 * Before any seek, playbackStart is -1, so this returns the position minus one rather than a
	 * wall-clock time.
	 */
	public long getPlaybackTime() {
		long position = player.getCurrentPosition();
		return playbackStart + position;
	}
	
	public void seekTimeline(long timestamp) {
		timelineView.seekTo(timestamp);
	}
	
	public boolean isSwiping() {
		return timelineView.isSwiping();
	}
	
	public void setFilter(MotionEventItem.MotionType filter) {
		this.timelineView.setFilter(filter);
	}
	
	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		return metrics;
	}
	
	/**
	 * Class to continually monitor video player playback time to update timeline offset
	 *
	 */
	private class PlaybackPoller implements Runnable {
		/**
		 * Each run posts a fresh poller 500 ms later, even while the duration is unknown, so
		 * polling continues until shutdown clears the handler.
		 */
		@Override
		public void run() {
			// Skipped while the player's duration is unknown (C.TIME_UNSET).
			if (player.getDuration() != C.TIME_UNSET) {
				playbackPosition = player.getCurrentPosition();
				
				long playbackTime = getPlaybackTime();
				scrollToPlayback(playbackTime);
				
				int eventId = eventProvider.eventIdAtTime(playbackTime);
				// An id of -1 means no motion event at this time.
				controller.setTime(playbackTime, eventId!=-1);
			}
			handler.postDelayed(new PlaybackPoller(), 500);
		}
	}

	public boolean isDragging() {
		return touchHandler == null ? false : touchHandler.isTouching();
	}
	
	/**
	 * Returns the view prebuilt in create and ignores the inflater and container, so only
	 * instances made by create have a view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return rootView;
	}
	
	@Override
	public View getView() {
		return rootView;
	}
	
	/**
	 * release cancels the fling and already detaches the touch handler; removing all handler
	 * callbacks stops the poller, and the second detach has no further effect.
	 */
	public void shutdown() {
		this.timelineView.release();
		this.handler.removeCallbacksAndMessages(null);
		detachTouchHandler();
	}

	public void detachTouchHandler() {
		rootView.setOnTouchListener(null);
		touchHandler = null;
	}
}
