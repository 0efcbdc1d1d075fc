/*
 * Pages a horizontal view pager across cameras, one VideoPlayerFragment per camera JSON object.
 * With more than one camera, copies of the last and first camera are added at both ends so paging
 * can wrap around. Only the current page streams: setCurrentPage stops the old page and starts the
 * new one. Camera updates are matched by cameraID and pushed to the real page and to its padding
 * copy. A self-reposting ticker sends the formatted clock to every page each second until release
 * clears it.
 */
package com.elnotra.videoplayer;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPagerAdapter extends FragmentStatePagerAdapter {
  private ArrayList<VideoPlayerFragment> fragments = new ArrayList<VideoPlayerFragment>();
  private FragmentActivity activity;
  private VideoViewPager pager;
  private String loginUser;
  private String appKey;
  private Handler handler;
  private JSONArray cameras;
  private JsEventSender analytics;
  private int pageCount;
  private int currentPage;
  
  
  /**
   * Static and shared by every adapter, so setTimeZoneOffset changes the clock shown on all pages.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");
  
  public VideoPagerAdapter(
      FragmentActivity activity,
      JSONArray cameras,
      String loginUser,
      String appKey,
      VideoViewPager pager,
      JsEventSender analytics) throws JSONException
  {
    super(activity.getSupportFragmentManager());
    this.analytics = analytics;
    this.activity = activity;
    this.pager = pager;
    this.loginUser = loginUser;
    this.appKey = appKey;
    // The handler is bound to the looper of the thread running the constructor, and the first tick
    // is posted immediately.
    handler = new Handler();
    handler.post(new TimeTicker());
    this.cameras = cameras;
    
    // This must run before any page is created, because each page's view setup takes the shared
    // touch handler it creates.
    VideoPlayerFragment.initSharedPlayer(activity, pager);
    
    int count = cameras.length();
    // For example, 3 cameras give 5 pages, [C3 copy, C1, C2, C3, C1 copy], starting at page 1. One
    // camera gives 1 page starting at 0, and zero cameras give no pages.
    pageCount = count > 1 ? count + 2 : count;
    currentPage = count > 1 ? 1 : 0;
    
    for (int idx = 0; idx < count; ++idx) {
      fragments.add(
        VideoPlayerFragment.create(activity, cameras.getJSONObject(idx), pager, loginUser, appKey, analytics)
      );
    }
    
    // With several cameras, copies of the first and last camera pad both ends so paging wraps around.
    if (count > 1) {
      JSONObject firstCamera = cameras.getJSONObject(0);
      JSONObject lastCamera = cameras.getJSONObject(cameras.length() - 1);
      fragments.add(VideoPlayerFragment.create(activity, firstCamera, pager, loginUser, appKey, analytics));
      fragments.add(0, VideoPlayerFragment.create(activity, lastCamera, pager, loginUser, appKey, analytics));
      
      // The real first page's snapshots are also shown on the trailing copy of the first camera,
      // and the real last page's snapshots feed the leading copy.
      fragments.get(1).setMirror(fragments.get(fragments.size() - 1));
      fragments.get(fragments.size() - 2).setMirror(fragments.get(0));
    }
  }
  
  /**
   * Incoming cameras are matched by cameraID against the array given at construction; cameras with
   * no match are ignored. With 3 cameras, an update for index 0 reaches pages 1 and 4, and an
   * update for index 2 reaches pages 3 and 0. Each page is told whether it is the current one.
   */
  public void updateCameras(JSONArray cams) throws JSONException {
    int count = cameras.length();
    int paddingCount = fragments.size() == 1 ? 0 : 1;
    for (int camIdx = 0; camIdx < cams.length(); ++camIdx) {
      JSONObject cam = cams.getJSONObject(camIdx);
      for (int idx = 0; idx < count; ++idx) {
        if (cameras.getJSONObject(idx).getString("cameraID").equals(cam.getString("cameraID"))) {
          int fragmentIndex = paddingCount + idx;
          fragments.get(fragmentIndex).update(cam, currentPage == fragmentIndex);
          if (paddingCount == 1 && (idx == 0 || idx == count - 1)) {
            int padIndex = idx == 0 ? count + 1 : 0;
            fragments.get(padIndex).update(cam, currentPage == padIndex);
          }
          break;
        }
      }
    }
  }

  /**
   * Selecting the already-current page does nothing. Otherwise the old page is stopped, the change
   * is reported with the new page's camera ID, and the new page starts streaming.
   */
  public void setCurrentPage(int page) {
    if (currentPage != page) {
      // The bound check skips stopping when the current index is past the list, as happens after
      // release has emptied it.
      if (currentPage < fragments.size()) {
        fragments.get(currentPage).stopStream();
      }
      analytics.sendCustomEvent("vpStreamChanged", fragments.get(page).getCameraId());
      currentPage = page;
      startItem(page);
    }
  }
  
  public void startItem(int position) {
    VideoPlayerFragment fragment = fragments.get(position);
    fragment.startStream();
  }
  
  // Switches every page to the compact layout.
  public void useCompactLayout() {
    for (VideoPlayerFragment fragment : fragments) {
      fragment.enableCompact();
    }
  }

  // Switches every page to the full layout.
  public void useFullLayout() {
    for (VideoPlayerFragment fragment : fragments) {
      fragment.disableCompact();
    }
  }
  
  /**
   * Stops the streaming page, drops all pages, and removes the pending clock tick so the ticker
   * chain ends.
   */
  public void release() {
    if (currentPage >= 0 && currentPage < fragments.size()) {
      fragments.get(currentPage).stopStream();
    }
    fragments.clear();
    handler.removeCallbacksAndMessages(null);
  }
  
  @Override
  public int getCount() {
    // Includes the two padding pages when there are several cameras.
    return pageCount;
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Pages build their root view up front and return it from getView, so identity comparison is
    // enough.
    return view == ((VideoPlayerFragment) object).getView();
  }
  
  /**
   * The offset is in minutes, with its sign giving the direction. For example, -330 gives
   * "GMT-0530" and 90 gives "GMT+0130".
   */
  public static void setTimeZoneOffset(int offset) {
    String offsetString = "GMT" + (offset < 0 ? "-" : "+");
    offset = Math.abs(offset);
    int hours = offset / 60;
    int minutes = offset % 60;
    offsetString += String.format("%02d", hours);
    offsetString += String.format("%02d", minutes);
    timeFormat.setTimeZone(TimeZone.getTimeZone(offsetString));
  }
  
  private class TimeTicker implements Runnable {
    @Override
    public void run() {
      // Produces text such as "3:04:05 pm"; the format's AM/PM marker is lowercased here.
      String timestamp = timeFormat.format(new Date()).toLowerCase();
      for (VideoPlayerFragment fragment : fragments) {
        fragment.setTimestamp(timestamp);
      }
      // Each run posts a fresh ticker one second later, so ticks continue until release removes
      // the callbacks.
      handler.postDelayed(new TimeTicker(), 1000);
    }
  }
  
  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager treat every item as changed on each data-set notification, so
    // pages are fetched again.
    return FragmentStatePagerAdapter.POSITION_NONE;
  }
  
}
