/*
 * Exercises the XHFullscreenMenu Cordova plugin, whose show action adds a MenuOverlay as the last
 * child of the activity's content view, which is where the tests look for it. The first test taps
 * an option and expects its label and value on the show's callback with the menu closed, then a
 * hide that removes the overlay. The second closes a menu through its backdrop, shows another and
 * expects the old overlay gone. It then sends two hides from a background thread and checks that
 * no overlay is left on top.
 */
package com.elnotra.fullscreenmenu;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.elnotra.example.CordovaPage;
import com.webileapps.fragments.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The full-screen menu through Cordova: show adds it, a tap answers the option, hide removes it. */
@RunWith(RobolectricTestRunner.class)
public class XHFullscreenMenuTest
{
    /**
     * Show argument: a title, a close-button title and two options, each a label paired with the
     * value the tap answer carries back.
     */
    private static final String MENU = "[{\"title\":\"Filter\",\"closeButtonTitle\":\"Close\",\"options\":"
            + "[{\"label\":\"People\",\"value\":\"people\"},{\"label\":\"Pets\",\"value\":\"pets\"}]}]";

    @Test
    public void tapOnAnOptionAnswersItAndHideRemovesTheMenu() throws Exception
    {
        MainActivity activity = CordovaPage.startMainActivity();
        CordovaPage page = new CordovaPage(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        String id = page.exec("XHFullscreenMenu", "show", MENU);
        // A longer 300 ms wait gives show time to add the overlay and open it before it is looked
        // up.
        page.waitFor(300);
        MenuOverlay menu = (MenuOverlay) content.getChildAt(content.getChildCount() - 1);
        assertTrue(menu.isOpen());

        // Child 1 of the overlay is treated as the panel of rows; one pixel below the top of its
        // child 2 is where the tap lands, and the answer expected there is the second option.
        ViewGroup panel = (ViewGroup) menu.getChildAt(1);
        float y = panel.getChildAt(2).getY() + 1;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at x 10 is dispatched to the panel; the poll follows with no wait, so
        // the answer must be sent during the dispatch.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        List<CordovaPage.Result> picked = page.poll();
        assertEquals(id, picked.get(0).callbackId);
        assertEquals("{\"label\":\"Pets\",\"value\":\"pets\"}", picked.get(0).message);
        // A pick closes the menu but leaves the overlay in the view until a hide removes it.
        assertFalse(menu.isOpen());

        page.exec("XHFullscreenMenu", "hide", "[]");
        page.waitFor(50);
        assertEquals(-1, content.indexOfChild(menu));
    }

    @Test
    public void aMenuClosedByItsBackdropGivesWayToTheNextAndTwoHidesRemoveIt() throws Exception
    {
        MainActivity activity = CordovaPage.startMainActivity();
        final CordovaPage page = new CordovaPage(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        page.exec("XHFullscreenMenu", "show", MENU);
        page.waitFor(300);
        MenuOverlay menu = (MenuOverlay) content.getChildAt(content.getChildCount() - 1);
        // Child 0 of the overlay serves as the backdrop; clicking it closes the menu without any
        // hide.
        menu.getChildAt(0).performClick();
        page.waitFor(300);
        assertFalse(menu.isOpen());

        page.exec("XHFullscreenMenu", "show", MENU);
        page.waitFor(300);
        // The next show removes the closed overlay, and the new last child must be an open menu.
        assertEquals(-1, content.indexOfChild(menu));
        assertTrue(((MenuOverlay) content.getChildAt(content.getChildCount() - 1)).isOpen());

        // Two hides from the page's bridge thread, both before the UI thread runs either.
        FutureTask<Void> hides = new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                page.exec("XHFullscreenMenu", "hide", "[]");
                page.exec("XHFullscreenMenu", "hide", "[]");
                return null;
            }
        });
        // get blocks until both execs have returned and rethrows any exception from call, so a
        // failing exec fails the test.
        new Thread(hides).start();
        hides.get();
        page.waitFor(50);
        // After both hides have run, the top child of the content view must no longer be a
        // MenuOverlay.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof MenuOverlay);
    }
}
