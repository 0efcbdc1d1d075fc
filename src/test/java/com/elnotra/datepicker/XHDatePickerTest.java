/*
 * Drives the XHDatePicker Cordova plugin through CordovaPage under Robolectric. Each test starts
 * the main activity, sends plugin actions with exec, gives them time to run with waitFor, and
 * reads the queued answers with poll, while ShadowDialog.getLatestDialog hands back the dialog the
 * plugin showed. The first test checks the day shown, the answer to a confirmed pick, and the
 * final closed message a close action sends. The second checks that a stray close, a rotation and
 * a pause-resume cycle send nothing, and that a picker opened twice ends with one pick answer and
 * one closed message.
 */
package com.elnotra.datepicker;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.res.Configuration;

import com.elnotra.example.CordovaPage;
import com.webileapps.fragments.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date picker through Cordova: open shows the dialog, a pick answers, close ends it. */
@RunWith(RobolectricTestRunner.class)
public class XHDatePickerTest
{
    @Test
    public void pickAnswersTheDateAndCloseEndsTheCallback() throws Exception
    {
        // exec returns the callback id that later answers carry, so it is kept here to match the
        // first result below.
        CordovaPage page = new CordovaPage(CordovaPage.startMainActivity());
        // 2023-11-14 in GMT+0100
        String id = page.exec("XHDatePicker", "open", "[{\"timeZone\":60,\"currentDate\":1700000000000,\"minDate\":-1,\"maxDate\":-1}]");
        // The wait gives the open action time to run and show its dialog before the latest dialog
        // is read.
        page.waitFor(50);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In the asked zone, currentDate falls on the 14th, so the picker must open on that day.
        assertEquals(14, dialog.getDatePicker().getDayOfMonth());

        // Moving the picker away from currentDate before confirming shows that the answer carries
        // the chosen day, not the one the picker opened on.
        dialog.getDatePicker().updateDate(2024, Calendar.MARCH, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.waitFor(50);
        // The picked day in the asked zone; Cordova 8 carries the number as a float, within minutes.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+0100"));
        day.clear();
        day.set(2024, Calendar.MARCH, 3);
        List<CordovaPage.Result> results = page.poll();
        assertEquals(id, results.get(0).callbackId);
        double picked = Double.parseDouble(results.get(0).message);
        // Accepts values from three minutes (180000 ms) before that midnight to three minutes
        // after the day ends (86400000 ms later), which covers float rounding and any time of day
        // within the picked day.
        assertTrue(picked > day.getTimeInMillis() - 180000 && picked < day.getTimeInMillis() + 86400000 + 180000);
        // The pick answer keeps the callback open, so the same id can still receive the closed
        // message that comes second.
        assertTrue(results.get(0).keepCallback);
        assertEquals("{\"function\":\"DatePickerClosed\"}", results.get(1).message);

        // A second open, this time in UTC, is ended by the close action rather than by a pick.
        page.exec("XHDatePicker", "open", "[{\"timeZone\":0,\"currentDate\":1700000000000,\"minDate\":-1,\"maxDate\":-1}]");
        page.waitFor(50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.exec("XHDatePicker", "close", "[]");
        page.waitFor(50);
        List<CordovaPage.Result> closed = page.poll();
        // The last polled result must be the closed message with keepCallback false, which ends
        // the callback.
        assertEquals("{\"function\":\"DatePickerClosed\"}", closed.get(closed.size() - 1).message);
        assertTrue(!closed.get(closed.size() - 1).keepCallback);
    }

    @Test
    public void aRotationOrABackgroundingKeepsThePickerOpenAndATwiceOpenedOneClosesOnce() throws Exception
    {
        MainActivity activity = CordovaPage.startMainActivity();
        CordovaPage page = new CordovaPage(activity);
        // Closing a picker never shown does nothing.
        page.exec("XHDatePicker", "close", "[]");
        page.waitFor(50);
        // An empty poll shows that the stray close sent neither a closed message nor any other
        // answer.
        assertTrue(page.poll().isEmpty());

        page.exec("XHDatePicker", "open", "[{\"timeZone\":0,\"currentDate\":1700000000000,\"minDate\":-1,\"maxDate\":-1}]");
        page.waitFor(50);
        // Only the second open's id is kept, and after the pick exactly two results are expected,
        // the first on this id.
        String id = page.exec("XHDatePicker", "open", "[{\"timeZone\":0,\"currentDate\":1700000000000,\"minDate\":-1,\"maxDate\":-1}]");
        page.waitFor(50);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling onConfigurationChanged directly with a landscape copy simulates a rotation
        // without recreating the activity.
        activity.onConfigurationChanged(landscape);
        page.waitFor(50);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause, stop, restart, start and resume is the order of callbacks an activity gets when
        // it goes to the background and comes back.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        page.waitFor(50);
        // Neither the rotation nor the backgrounding may send a result, closed message included.
        assertTrue(page.poll().isEmpty());

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.waitFor(50);
        List<CordovaPage.Result> results = page.poll();
        // The results list is the failure message, so an unexpected extra answer shows up in the
        // report.
        assertEquals(results.toString(), 2, results.size());
        assertEquals(id, results.get(0).callbackId);
        assertTrue(results.get(0).keepCallback);
        assertEquals("{\"function\":\"DatePickerClosed\"}", results.get(1).message);
    }
}
