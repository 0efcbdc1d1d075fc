/*
 * Drives the CVRPlugin through the Cordova page's exec calls inside a Robolectric activity, then
 * checks the views, the callback replies and the HTTP requests that the separate camera process
 * prints to its log. A class-level setup starts that process once on a free loopback port and
 * collects its output lines into a shared synchronized log. Each test calls launch to apply the
 * settings and show the player before making its own calls. Replies are gathered by polling the
 * page while its looper runs. Waits for replies and for log lines are bounded at about 8 s, so a
 * missing reply or request fails the test instead of hanging it.
 */
package com.elnotra.cvr;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnotra.example.CordovaPage;
import com.webileapps.fragments.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CVRPlugin's jobs through the page's calls, with the camera stand-in serving the recordings
 * and thumbnails on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CVRPluginTest {
    /**
     * Started once for the whole class and destroyed after the last test, so every test talks to
     * the same camera process.
     */
    private static Process camera;
    /**
     * Filled by the reader thread while tests read it, hence synchronized. It is never cleared, so
     * lines from earlier tests remain and checks either search by substring or look only past a
     * saved size.
     */
    private static final List<String> cameraLog = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The camera's http root, set after the wait for readiness; recording and thumbnail URLs are
     * built from it.
     */
    private static String base;

    private MainActivity activity;
    private CordovaPage page;
    private String pickersId;
    /**
     * Collects every polled reply for this test; awaitReply searches all of it, so tests clear it
     * when an older reply could match a later wait.
     */
    private final List<CordovaPage.Result> replies = new ArrayList<>();

    @BeforeClass
    public static void startCamera() throws Exception {
        // Binding port 0 on loopback makes the OS pick a free port; the socket is closed at once
        // so the camera process can bind that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Runs the camera's single source file with the same JVM that runs the tests, passing the
        // port; stderr is merged so the log sees both streams.
        camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/camera/Camera.java",
                "--http", "" + port).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(camera.getInputStream()));
        // Draining the output keeps the child from blocking on a full pipe; the loop ends when the
        // stream closes, and read errors just stop the draining.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    cameraLog.add(line);
            } catch (Exception e) {
            }
        });
        // As a daemon the reader cannot keep the test JVM alive after the camera is destroyed.
        reader.setDaemon(true);
        reader.start();
        // Waits at most 300 × 100 ms = 30 s for the ready line; if it never comes, setup still
        // finishes and the first awaitCamera or awaitReply fails instead.
        for (int i = 0; i < 300 && !cameraLog.contains("[camera] ready"); i++)
            Thread.sleep(100);
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopCamera() {
        camera.destroy();
    }

    /** The page's set-up calls, then launch at x=10, y=0, 320 x 400 dp. */
    private void launch() throws Exception {
        activity = CordovaPage.startMainActivity();
        page = new CordovaPage(activity);
        // The timeZone of 60 matches the GMT+01:00 zone the header test formats with.
        page.exec("CVRPlugin", "setDateOptions", "[{\"timeZone\":60,\"dateFormat\":\"EE, MMM d\",\"dateRangeFormat\":\"MMM d\"}]");
        page.exec("CVRPlugin", "setBrandColors", "[{\"headerText\":\"#FFCC00\"}]");
        // The 3-day limit is what the date picker's minimum date and the timeline's earliest seek
        // are checked against.
        page.exec("CVRPlugin", "setCVRDayLimit", "[3]");
        // The range labels take the hour count in place of %i, giving "1 hour" and "24 hours" in
        // the range spinner.
        page.exec("CVRPlugin", "setLocales", "[{\"filterLabelPeople\":\"People\",\"filterLabelPets\":\"Pets\","
                + "\"filterLabelVehicles\":\"Vehicles\",\"filter\":\"Filter\",\"goLive\":\"LIVE\","
                + "\"rangeSingular\":\"%i hour\",\"rangePlural\":\"%i hours\",\"today\":\"Today\"}]");
        // The callback id kept here is the one that replies must carry after the player is
        // removed.
        pickersId = page.exec("CVRPlugin", "initialisePickers", "[]");
        // Arguments are x, y, width and height in dp, then a flag; the launch test checks 10 dp as
        // the container's top margin and the 320 × 400 dp size.
        page.exec("CVRPlugin", "launch", "[10, 0, 320, 400, false]");
        // Lets the main looper run the work the launch call posted before the test inspects views.
        page.waitFor(100);
    }

    /** Four events, newest first: people 10 min before now, vehicles 20, pets 25, unknown 40. */
    private static String events(long now) {
        // Example: id 4 is people at now − 10 min with /thumbs/4.jpg, id 3 vehicles at −20, id 2
        // pets at −25, and id 1 has an empty objectInfo at −40.
        StringBuilder json = new StringBuilder("[");
        String[] types = {"[\"people\"]", "[\"vehicles\"]", "[\"pets\"]", "[]"};
        int[] minutes = {10, 20, 25, 40};
        // Ids run 4 down to 1 as i goes 0 to 3, so the newest event has the highest id; dates are
        // written by TimestampParser to the second.
        for (int i = 0; i < 4; i++)
            json.append(i == 0 ? "" : ",").append("{\"date\":\"").append(TimestampParser.format(now - minutes[i] * 60000L))
                    .append("\",\"id\":").append(4 - i).append(",\"imageUrl\":\"").append(base)
                    .append("/thumbs/").append(4 - i).append(".jpg\",\"objectInfo\":").append(types[i]).append('}');
        return json.append(']').toString();
    }

    private void addMotionEvents(String state) throws Exception {
        // The state object is wrapped in a JSON array because exec takes an argument list.
        page.exec("CVRPlugin", "addMotionEvents", "[" + state + "]");
    }

    /** Runs the looper until a reply holding text has come, for at most 8 s. */
    private CordovaPage.Result awaitReply(String text) throws Exception {
        // Up to 80 rounds of 100 ms. Each round adds newly polled replies and returns the first
        // reply, old or new, whose message contains the text, so calls in a row do not check reply
        // order.
        for (int i = 0; i < 80; i++) {
            replies.addAll(page.poll());
            for (CordovaPage.Result result : replies)
                if (result.message.contains(text))
                    return result;
            page.waitFor(100);
        }
        throw new AssertionError("no reply with " + text + " in " + replies);
    }

    private void awaitCamera(String text) throws Exception {
        // Polls the log every 100 ms for at most 80 rounds, then asserts so the failure message
        // shows the whole log.
        for (int i = 0; i < 80 && !logHas(text); i++)
            page.waitFor(100);
        assertTrue("camera log lacks " + text + ": " + cameraLog, logHas(text));
    }

    private static boolean logHas(String text) {
        // Iterating a synchronizedList needs the list's own lock, or the reader thread could
        // append mid-loop.
        synchronized (cameraLog) {
            for (String line : cameraLog)
                if (line.contains(text))
                    return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String id) {
        // The cast is unchecked, so a view of the wrong type fails with a ClassCastException where
        // the caller assigns it, and an unknown id gives null.
        return (T) activity.findViewById(ResourceLookup.getResourceId("id", id));
    }

    /**
     * Looks only at direct children and returns null when none is a FilterMenuView.
     */
    private FilterMenuView filterMenu(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof FilterMenuView)
                return (FilterMenuView) parent.getChildAt(i);
        return null;
    }

    /** The event cards in the carousel that show a motion event. */
    private List<MotionEventItem> cards() {
        List<MotionEventItem> shown = new ArrayList<>();
        ViewGroup carousel = view("CVRMotionEventCarouselView");
        for (int i = 0; i < carousel.getChildCount(); i++) {
            // Every carousel child is cast to MotionEventCardView, so another child type would
            // throw here.
            MotionEventItem item = ((MotionEventCardView) carousel.getChildAt(i)).getMotionEvent();
            // Hidden cards, empty cards and placeholders are left out, so the count equals the
            // events that pass the current filter.
            if (carousel.getChildAt(i).getVisibility() == View.VISIBLE && item != null && !item.isPlaceholder())
                shown.add(item);
        }
        return shown;
    }

    private CvrTimelineFragment timelineFragment() {
        // Returns the first CvrTimelineFragment attached to the activity, or null.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof CvrTimelineFragment)
                return (CvrTimelineFragment) fragment;
        return null;
    }

    /**
     * A DOWN and an UP at the same point 50 ms apart with no MOVE, in the view's own coordinates.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void settingsShowInTheHeaderRangesAndFilterNames() throws Exception {
        launch();
        ViewGroup header = view("CVRInfoView");
        // The time label is the second child of the header's first group; the date text is the
        // header's second child.
        TextView time = (TextView) ((ViewGroup) header.getChildAt(0)).getChildAt(1);
        // The brand colour #FFCC00 comes back as an opaque ARGB int.
        assertEquals(0xFFFFCC00, time.getCurrentTextColor());
        Spinner ranges = view("CVRTimelineRangeSpinner");
        assertEquals("1 hour", ranges.getAdapter().getItem(0));
        assertEquals("24 hours", ranges.getAdapter().getItem(3));
        // The filter menu is found among the content root's children; its second child holds the
        // option rows, and row 1 is the people option.
        ViewGroup rows = (ViewGroup) filterMenu((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals("People", ((FilterOptionView) rows.getChildAt(1)).getFilterOption().getLabel());

        long current = System.currentTimeMillis() - 10 * 60000L;
        addMotionEvents("{\"currentMillis\":" + current + "}");
        // The date format without its weekday; only the text's end is compared, so the weekday
        // name never has to match.
        SimpleDateFormat day = new SimpleDateFormat(", MMM d");
        day.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        assertTrue(((TextView) header.getChildAt(1)).getText().toString().endsWith(day.format(current)));
    }

    @Test
    public void launchShowsThePlayerAtItsRectangleWithTheTimeline() throws Exception {
        launch();
        View player = view("CVRPlayerContainer");
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) player.getLayoutParams();
        // The dp sizes are converted with the display density and truncated to int, as in the
        // layout params.
        assertEquals((int) (320 * density), params.width);
        assertEquals((int) (400 * density), params.height);
        assertEquals((int) (10 * density), params.topMargin);
        assertTrue(view("CVRTimelineScaleView").isShown());
        // keepCallback must be true so the launch callback can carry later events.
        assertTrue(awaitReply("\"name\":\"launched\"").keepCallback);
    }

    @Test
    public void addMotionEventsShowsTheEventsAndPlaysTheirWindow() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        long current = now - 10 * 60000L;
        // The baseUrl already has a query, so the plugin appends start and end with &.
        addMotionEvents("{\"baseUrl\":\"" + base + "/cvr/rec.m3u8?camera=1\",\"currentMillis\":" + current
                + ",\"motionEvents\":" + events(now) + "}");
        // The request starts at currentMillis written to the second and asks for PT45S; "-> 200"
        // is how the camera logs a successful response.
        awaitCamera("GET /cvr/rec.m3u8?camera=1&start=" + TimestampParser.format(current) + "&end=PT45S -> 200");
        // These three waits each search every reply so far, so they show that all three replies
        // came, not in what order.
        awaitReply("stream-requested");
        awaitReply("stream-started-playing");
        awaitReply("UpdateTime");
        assertEquals(4, cards().size());
        boolean thumbnails = false;
        // Each round checks every shown card and waits 100 ms before the next, for at most 80
        // rounds, until all thumbnails have loaded.
        for (int i = 0; i < 80 && !thumbnails; i++, page.waitFor(100)) {
            thumbnails = true;
            for (MotionEventItem card : cards())
                thumbnails &= card.hasThumbnail();
        }
        assertTrue(thumbnails);

        // The people event, 10 min before now, is marked in its colour on the 1-hour timeline.
        View timeline = view("CVRTimelineScaleView");
        // The timeline is drawn into an ARGB_8888 bitmap so that single pixels can be compared
        // exactly against the marker colour.
        Bitmap bitmap = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(bitmap));
        boolean marked = false;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                marked |= bitmap.getPixel(x, y) == 0xFF2F80ED;
        assertTrue(marked);
    }

    @Test
    public void aFailedLoadGivesStreamError() throws Exception {
        launch();
        // currentMillis is 600,000 ms, that is 10 minutes, before now, and the path is one the
        // camera answers with an error.
        addMotionEvents("{\"baseUrl\":\"" + base + "/missing?camera=1\",\"currentMillis\":" + (System.currentTimeMillis() - 600000) + "}");
        // The reply is awaited first; the log check then shows that the failing request did
        // include a start parameter.
        awaitReply("stream-error");
        awaitCamera("GET /missing?camera=1&start=");
    }

    @Test
    public void playSegmentLoadsThatStream() throws Exception {
        launch();
        // playSegment takes a complete URL; the log shows that it is requested unchanged, with
        // nothing appended.
        page.exec("CVRPlugin", "playSegment", "[\"" + base + "/cvr/rec.m3u8?camera=2&start=2026-12-17T06:35:00Z&end=PT30S\"]");
        awaitCamera("GET /cvr/rec.m3u8?camera=2&start=2026-12-17T06:35:00Z&end=PT30S -> 200");
        // Playing goes on to fetch a segment, and the log line also checks the response size and
        // the User-Agent header the player sent.
        awaitCamera("GET /cvr/segment.ts?start=2026-12-17T06:35:25Z -> 200 3760 bytes, User-Agent UserAgent");
        awaitReply("stream-started-playing");
    }

    @Test
    public void datePickerOpensPicksAndCloses() throws Exception {
        launch();
        page.exec("CVRPlugin", "showDatePicker", "[]");
        awaitReply("DatePickerOpened");
        page.waitFor(100);
        // Robolectric's latest dialog is the one the plugin just showed; the wait above lets it
        // appear first.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The 3-day limit bounds the dates that can be picked.
        assertEquals(-3 * 86400000L, dialog.getDatePicker().getMinDate() - System.currentTimeMillis(), 60000);
        // Months are zero-based in updateDate, so 0 means January.
        dialog.getDatePicker().updateDate(2026, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The DatePicked reply must carry a date field, and the date-picked event must follow as a
        // separate reply.
        assertTrue(awaitReply("DatePicked").message.contains("\"date\":"));
        awaitReply("\"name\":\"date-picked\"");
        awaitReply("DatePickerClosed");
    }

    @Test
    public void filterMenuPicksAndClearFilterShowsAllAgain() throws Exception {
        launch();
        addMotionEvents("{\"motionEvents\":" + events(System.currentTimeMillis()) + "}");
        page.exec("CVRPlugin", "openFilterMenu", "[]");
        // Gives the menu time to show before it is looked up.
        page.waitFor(300);
        FilterMenuView menu = filterMenu((ViewGroup) activity.findViewById(android.R.id.content));
        assertTrue(menu.isShowing());
        ViewGroup panel = (ViewGroup) menu.getChildAt(1);
        // Row 2 of the panel is the pets option.
        View pets = panel.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at the row's vertical middle is enough for the panel to pick that row.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, pets.getY() + pets.getHeight() / 2f, 0));
        awaitReply("\"function\":\"FilterPicked\",\"filter\":\"pets\"");
        awaitReply("\"name\":\"filter-picked\",\"arg1\":\"pets\"");
        // Of the four events only the pets event, id 2, passes the filter.
        assertEquals(1, cards().size());
        assertEquals(MotionEventItem.MotionType.PETS, cards().get(0).getType());

        // After clearFilter the reply names the filter "all" and all four cards show again.
        page.exec("CVRPlugin", "clearFilter", "[false]");
        awaitReply("\"filter\":\"all\"");
        assertEquals(4, cards().size());
    }

    @Test
    public void playerControlsSendWhatTheCodeSends() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        // 25 minutes before now is the pets event, id 2, which is why the download reply must name
        // id 2.
        long current = now - 25 * 60000L;
        addMotionEvents("{\"baseUrl\":\"" + base + "/cvr/rec.m3u8?camera=1\",\"currentMillis\":" + current
                + ",\"motionEvents\":" + events(now) + "}");
        awaitReply("stream-started-playing");

        // Each control's reply is awaited among the replies that came after it.
        replies.clear();
        // Each control must send exactly the JSON awaited after it.
        view("CVRGoLiveButton").performClick();
        awaitReply("{\"function\":\"GoLive\"}");
        view("CVRDownloadButton").performClick();
        awaitReply("{\"function\":\"DownloadMotionEvent\",\"id\":2}");
        View controls = view("CVROverlayControlsView");
        // A tap at x = 1 near the left edge jumps backwards; a tap at the middle sends pause.
        tap(controls, 1, 10);
        awaitReply("{\"function\":\"JumpTime\",\"isForward\":false}");
        tap(controls, controls.getWidth() / 2f, 10);
        awaitReply("pause-pressed");
        // Cleared again so that the range and toggle waits cannot match replies from before.
        replies.clear();
        ((Spinner) view("CVRTimelineRangeSpinner")).setSelection(1);
        awaitReply("range-set");
        view("CVRUpDownButtonView").performClick();
        awaitReply("toggled-to-clipview");
        view("CVRFilterMenuButton").performClick();
        // Opened from its button, the filter menu sits inside the player container rather than the
        // content root.
        assertTrue(filterMenu((ViewGroup) view("CVRPlayerContainer")).isShowing());
        view("CVRDatePickerButton").performClick();
        awaitReply("DatePickerOpened");

        // A tap on a card plays from its event; a tap on the timeline plays from the time there.
        MotionEventCardView card = null;
        ViewGroup carousel = view("CVRMotionEventCarouselView");
        // Takes the first card that shows a real event, whatever its visibility.
        for (int i = 0; i < carousel.getChildCount() && card == null; i++) {
            MotionEventCardView candidate = (MotionEventCardView) carousel.getChildAt(i);
            if (candidate.getMotionEvent() != null && !candidate.getMotionEvent().isPlaceholder())
                card = candidate;
        }
        // The tap lands 1 px past the card's left margin plus smallMargin, just inside the card,
        // at y = 5.
        tap(carousel, ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).leftMargin + MotionEventCardView.smallMargin + 1, 5);
        awaitReply("motion-event-clip-tapped");
        // The stream for the tapped card starts at that card's event time, written to the second.
        awaitCamera("start=" + TimestampParser.format(card.getMotionEventTime()) + "&end=PT45S -> 200");
        // The tap goes to the scale view's parent, which handles touches on the timeline.
        View timeline = (View) view("CVRTimelineScaleView").getParent();
        // Only log lines written after this size count, so earlier requests for camera 1 cannot
        // satisfy the check.
        int before = cameraLog.size();
        tap(timeline, 5, 10);
        boolean loaded = false;
        // The new lines are copied before each scan so the loop does not walk the live list that
        // the reader thread appends to.
        for (int i = 0; i < 80 && !loaded; i++, page.waitFor(100))
            for (String line : new ArrayList<>(cameraLog.subList(before, cameraLog.size())))
                loaded |= line.contains("GET /cvr/rec.m3u8?camera=1&start=");
        assertTrue(loaded);
    }

    @Test
    public void removeTakesThePlayerAwayAndLaterRepliesReachThePickersCallback() throws Exception {
        launch();
        page.exec("CVRPlugin", "remove", "[]");
        page.waitFor(100);
        // After remove the player container is gone from the activity.
        assertNull(view("CVRPlayerContainer"));
        page.exec("CVRPlugin", "clearFilter", "[true]");
        // With the player gone, the FilterPicked reply arrives on the callback id returned by
        // initialisePickers.
        assertEquals(pickersId, awaitReply("FilterPicked").callbackId);
    }

    @Test
    public void timelineMapsTimesToPositions() throws Exception {
        launch();
        TimelineScaleView timeline = view("CVRTimelineScaleView");
        long range = timeline.getRange();
        // The centre is kept to whole pixels of the display; times are compared as differences.
        long pixel = range / activity.getResources().getDisplayMetrics().widthPixels + 1;
        long now = System.currentTimeMillis();
        // A day back is inside the 3-day limit, so this seek is not clamped.
        timeline.seekTo(now - 86400000L);
        long centre = timeline.getCentreTime();
        assertEquals(0, centre - (now - 86400000L), pixel);
        // The centre maps to fraction 0.5, and half a range either side maps to 0 and 1.
        assertEquals(0.5f, timeline.timeToFraction(centre), 1e-6);
        assertEquals(0f, timeline.timeToFraction(centre - range / 2), 1e-6);
        assertEquals(1f, timeline.timeToFraction(centre + range / 2), 1e-6);
        // One backward step moves the centre 15,000 ms earlier.
        timeline.stepCentreTime(false);
        assertEquals(-15000, timeline.getCentreTime() - centre, pixel);
        // Seeking to pixel 0 puts the left edge's time at the centre, another half range earlier,
        // with two pixels of rounding allowed.
        timeline.seekToPixel(0);
        assertEquals(-15000 - range / 2, timeline.getCentreTime() - centre, 2 * pixel);
        // Playback at the old centre scrolls the timeline back to it.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof CvrTimelineFragment)
                ((CvrTimelineFragment) fragment).scrollToPlayback(centre);
        assertEquals(0, timeline.getCentreTime() - centre, 3 * pixel);
        // Seeks stay between the day limit and a minute before now.
        timeline.seekTo(now + 3600000L);
        assertEquals(-60000, timeline.getCentreTime() - now, pixel + 1000);
        // Five days back is clamped to the 3-day limit.
        timeline.seekTo(now - 5 * 86400000L);
        assertEquals(-3 * 86400000L, timeline.getCentreTime() - now, pixel + 1000);
        // A wider range keeps the centre time.
        timeline.seekTo(now - 86400000L);
        centre = timeline.getCentreTime();
        // Multiplying the range by six widens each pixel sixfold, so the tolerance grows to match.
        timeline.setRange(6 * range);
        assertEquals(0, timeline.getCentreTime() - centre, 6 * pixel);
    }

    @Test
    public void addMotionEventsAppliesItsState() throws Exception {
        launch();
        addMotionEvents("{\"baseUrl\":\"" + base + "/cvr/rec.m3u8?camera=3\"}");
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof CvrTimelineFragment)
                assertEquals(base + "/cvr/rec.m3u8?camera=3&start=T&end=PT45S", ((CvrTimelineFragment) fragment).buildStreamUrl("T"));

        // currentMillis resyncs the timeline and the header only when the playback is behind it or
        // more than 45 s ahead of it.
        DatePickerButton date = view("CVRDatePickerButton");
        long t = System.currentTimeMillis() - 3600000L;
        // Trace: t sets t; t − 30000 is kept out because playback is only 30 s ahead; t − 60000 is
        // 60 s behind playback and resyncs; t + 10000 is ahead of playback and resyncs.
        long[] given = {t, t - 30000, t - 60000, t + 10000};
        long[] synced = {t, t, t - 60000, t + 10000};
        for (int i = 0; i < given.length; i++) {
            addMotionEvents("{\"currentMillis\":" + given[i] + "}");
            assertEquals(synced[i], date.getLastUpdateMillis());
        }

        // A filter name of the filter list sets the filter button; an unknown name leaves it.
        ViewGroup button = view("CVRFilterMenuButton");
        addMotionEvents("{\"filter\":\"pets\"}");
        // The filter button's label is its second child; "pets" shows the label "Pets", found by
        // name.
        assertEquals("Pets", ((TextView) button.getChildAt(1)).getText().toString());
        addMotionEvents("{\"filter\":\"cats\"}");
        assertEquals("Pets", ((TextView) button.getChildAt(1)).getText().toString());

        // Events come newest first and are kept oldest first; each covers the 45 s from its date.
        long now = System.currentTimeMillis() / 1000 * 1000;
        MotionEventTimeline events = new MotionEventTimeline();
        events.loadFromJson(new org.json.JSONArray(events(now)));
        // Stored oldest first, so index 0 is id 1, the event 40 min back with no object type.
        assertEquals(1, events.getEvent(0).getEventId());
        assertEquals(MotionEventItem.MotionType.PEOPLE, events.getEvent(3).getType());
        assertEquals(MotionEventItem.MotionType.UNKNOWN, events.getEvent(0).getType());
        // The pets event at now − 25 min still covers the instant 45,000 ms later but not the one
        // 46,000 ms later.
        assertEquals(2, events.eventIdAtTime(now - 25 * 60000L + 45000));
        assertEquals(-1, events.eventIdAtTime(now - 25 * 60000L + 46000));
        // 41 minutes back is before the oldest event, so no id is found.
        assertEquals(-1, events.eventIdAtTime(now - 41 * 60000L));
        // A clip played to its end reads as complete once, then starts over.
        events.getEvent(1).setProgress(1f);
        assertEquals(1f, events.getEvent(1).getProgress(), 0);
        assertEquals(0f, events.getEvent(1).getProgress(), 0);
    }

    @Test
    public void showDatePickerBeforeLaunchIsIgnored() throws Exception {
        // No launch here, so no player exists when showDatePicker arrives.
        activity = CordovaPage.startMainActivity();
        page = new CordovaPage(activity);
        String id = page.exec("CVRPlugin", "showDatePicker", "[]");
        page.waitFor(100);
        // No reply at all may carry the showDatePicker call's own callback id.
        for (CordovaPage.Result result : page.poll())
            assertFalse(result.toString(), result.callbackId.equals(id));
    }

    @Test
    public void noTimeIsReportedBeforeAStreamHasLoaded() throws Exception {
        launch();
        // Waits 1.5 s with no stream loaded; no UpdateTime reply may appear in that time.
        page.waitFor(1500);
        for (CordovaPage.Result result : page.poll())
            assertFalse(result.toString(), result.message.contains("UpdateTime"));
    }

    @Test
    public void aPickedEventTimeBringsThatEventsCard() throws Exception {
        launch();
        // Twelve events, one every 5 min, more than the carousel shows at once.
        long now = System.currentTimeMillis() / 1000 * 1000;
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 12; i++)
            json.append(i == 1 ? "" : ",").append("{\"date\":\"").append(TimestampParser.format(now - i * 300000L))
                    .append("\",\"id\":").append(i).append(",\"imageUrl\":\"").append(base).append("/thumbs/1.jpg\",\"objectInfo\":[]}");
        addMotionEvents("{\"motionEvents\":" + json.append(']') + "}");
        page.waitFor(200);
        // The plugin instance is taken from the web view's plugin manager so that pickDate can be
        // called directly.
        CVRPlugin plugin = (CVRPlugin) activity.getAppView().getPluginManager().getPlugin("CVRPlugin");
        plugin.pickDate(now - 30 * 60000L);
        page.waitFor(200);
        // The date button must show exactly the picked time.
        assertEquals(now - 30 * 60000L, ((DatePickerButton) view("CVRDatePickerButton")).getLastUpdateMillis());
    }

    @Test
    public void aCancelledTimelineDragEndsTheDrag() throws Exception {
        launch();
        TimelineScaleView timeline = view("CVRTimelineScaleView");
        View root = (View) timeline.getParent();
        long t = SystemClock.uptimeMillis();
        // DOWN, two MOVEs 50 px apart and then a CANCEL, with no UP.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 150, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 200, 10, 0));
        // A parent takes the gesture over.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_CANCEL, 200, 10, 0));
        page.waitFor(100);
        // Playback again moves the timeline.
        long centre = timeline.getCentreTime();
        timelineFragment().scrollToPlayback(centre + 10 * 60000L);
        // The tolerance is two 320ths of the range.
        assertEquals(10 * 60000L, timeline.getCentreTime() - centre, 2 * timeline.getRange() / 320);
    }

    @Test
    public void aSecondSwipeReplacesTheFirst() throws Exception {
        launch();
        TimelineScaleView timeline = view("CVRTimelineScaleView");
        timeline.seekTo(System.currentTimeMillis() - 3600000L);
        // Two flings in a row, then the test waits up to 8 s for swiping to stop.
        timeline.startFling(2000);
        timeline.startFling(2000);
        for (int i = 0; i < 80 && timeline.isSwiping(); i++)
            page.waitFor(100);
        page.waitFor(200);
        int swiped = 0;
        for (CordovaPage.Result result : page.poll())
            swiped += result.message.contains("timeline-swiped") ? 1 : 0;
        // Only one timeline-swiped reply may come, so the second fling replaces the first instead
        // of adding to it.
        assertEquals(1, swiped);
    }

    @Test
    public void aNewProgressRedrawsTheBar() {
        ProgressBarView bar = new ProgressBarView(RuntimeEnvironment.getApplication());
        // The flag is reset first so that only the setProgress call below can set it.
        shadowOf(bar).clearWasInvalidated();
        bar.setProgress(0.5f);
        assertTrue(shadowOf(bar).wasInvalidated());
    }
}
