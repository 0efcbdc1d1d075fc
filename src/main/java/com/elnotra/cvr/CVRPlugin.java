/*
 * Cordova plugin that turns JavaScript actions into calls on one CVRVideoPlayer, a
 * DatePickerFragment and a FilterMenuView popup, and reports picks and picker events back through
 * CVRVideoPlayer.sendPluginResult. View work is posted to the activity's UI thread; execute()
 * itself does not switch threads. Two flags gate the rest: initialised, set once the pickers
 * exist, guards picker and menu actions; launched, set once the player is shown, guards forwarding
 * to the player.
 */
package com.elnotra.cvr;

import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import com.elnotra.datepicker.DatePickerFragment;
import com.elnotra.datepicker.DatePickerListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRPlugin extends CordovaPlugin implements DatePickerListener {

    private FilterMenuView filterPopup;
    private DatePickerFragment datePicker;
    private CVRVideoPlayer launcher;
    private FragmentActivity activity;
    private FilterOptionList filterList;
    private boolean launched = false;
    private boolean initialised = false;
    private FilterMenuView overlayView;
    private CallbackContext callbackContext;

    public CVRPlugin() {
        filterList = new FilterOptionList();
    }

    @Override
    public void pluginInitialize() {
        // The cast requires the Cordova activity to be a FragmentActivity, whose support fragment
        // manager later shows the date picker.
        activity = (FragmentActivity) cordova.getActivity();
        // ResourceLookup is initialised here, before any view asks it for drawable ids.
        ResourceLookup.init(activity);
        launcher = new CVRVideoPlayer();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        if(action.equals("launch")) {
            // Arguments are x, y, width, height and whether to show the date picker, in that
            // order.
            launchCvr(args.getInt(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getBoolean(4), callbackContext);
        } else if(action.equals("initialisePickers")) {
            initialisePickers(callbackContext);
        } else if(action.equals("playSegment")) {
            playSegment(args.getString(0));
        } else if(action.equals("setLocales")) {
            setLocales(args.getJSONObject(0));
            // Filters are rebuilt after each locale change because their labels come from
            // TimeFormatter.translate.
            addFilters();
        } else if(action.equals("remove")) {
            removeCvr();
        } else if(action.equals("addMotionEvents")) {
            addMotionEvents(args.getJSONObject(0));
        } else if(action.equals("setDateOptions")) {
            setDateOptions(args.getJSONObject(0));
        } else if(action.equals("setBrandColors")) {
            setBrandColors(args.getJSONObject(0));
        } else if(action.equals("setCVRDayLimit")) {
            TimeFormatter.setMaxAgeDays(args.getInt(0));
        } else if(action.equals("showDatePicker")) {
            openDatePicker(/* current */ false);
        } else if(action.equals("openFilterMenu")) {
            openFilterMenu();
        } else if(action.equals("clearFilter")) {
            clearFilter(args.getBoolean(0));
        } else {
            // Unknown actions return false, which Cordova reports as an invalid action; every
            // handled action returns true whether or not it did any work.
            return false;
        }

        return true;
    }

    private void launchCvr(final int x, final int y, final int width, final int height,
            final boolean withDatePicker, final CallbackContext callbackContext) {

        // The date picker is created on the calling thread, and the popup's creation is posted to
        // the UI thread ahead of the show runnable, so both exist when show() runs.
        if(!initialised)
            initialisePickers(callbackContext);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launcher.show(activity, x, y, width, height, withDatePicker, datePicker,
                              CVRPlugin.this, callbackContext);
                // launched is set on the UI thread only after show(), so actions that arrive
                // before then skip the player.
                launched = true;
            }
        });
    }

    private void playSegment(final String segment) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                launcher.loadStream(segment);
            }
        });
    }

    private void setLocales(JSONObject languages) {
        TimeFormatter.loadStrings(languages);
    }

    private void addFilters() {
        // Clear filters before every locale set
        filterList.clear();
        filterList.addOption(new Filter(TimeFormatter.translate("filterLabelPeople"), "people"));
        filterList.addOption(new Filter(TimeFormatter.translate("filterLabelPets"), "pets"));
        filterList.addOption(new Filter(TimeFormatter.translate("filterLabelVehicles"), "vehicles"));
    }

    private void setDateOptions(JSONObject options) {
        int timeZone = 0;
        String dateFormat = "EE, M/d";
        String dateRangeFormat = "M/d";

        // Keys are read in order and the first missing one throws, so it and every later key keep
        // their defaults; a missing dateFormat, for example, keeps the parsed timeZone but uses
        // "EE, M/d" and "M/d". TimeFormatter is configured either way.
        try {
            timeZone = options.getInt("timeZone");
            dateFormat = options.getString("dateFormat");
            dateRangeFormat = options.getString("dateRangeFormat");
        } catch (JSONException e) {
            System.err.println("CVRPlugin: undefined date option.");
            e.printStackTrace();
        }

        TimeFormatter.configure(timeZone, dateFormat, dateRangeFormat);
    }

    private void setBrandColors(JSONObject settings) {
        Map<String, Integer> brandColors = new HashMap<String, Integer>();
        try {
            // Only headerText is read; if it is missing, the player receives an empty map.
            brandColors.put("headerText", parseColor(settings.getString("headerText")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        launcher.setHeaderColors(brandColors);
    }

    private int parseColor(String hexColor) {
        // Only the seven-character #RRGGBB form is parsed; "#FFF", "#80FFFFFF" or a colour name
        // fall back to white.
        if(hexColor.startsWith("#") && hexColor.length() == 7)
            return Color.parseColor(hexColor);
        else
            return Color.WHITE;
    }

    private void removeCvr() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                launcher.destroy();
                launched = false;
            }
        });

        // Passes the context stored by initialisePickers, not the one for this call; it is null if
        // the pickers were never initialised.
        CVRVideoPlayer.setCallbackContext(callbackContext);
    }

    private void addMotionEvents(final JSONObject eventBlob) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                launcher.applyState(eventBlob);
            }
        });
    }

    private void initialisePickers(CallbackContext callbackContext) {
        // Set at once; guarded actions that use filterPopup post their work to the UI thread after
        // this runnable, so that work runs after the popup exists.
        initialised = true;
        datePicker = new DatePickerFragment();
        datePicker.addListener(this);

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The popup fills the content view at elevation 50, so it draws above
                // lower-elevation siblings there.
                filterPopup = new FilterMenuView(CVRPlugin.this, activity, filterList, false);
                filterPopup.setElevation(50);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(filterPopup,
                                                                                  layoutParams);
            }
        });

        // This context becomes the channel for later results, both in CVRVideoPlayer and in the
        // field that removeCvr reuses.
        CVRVideoPlayer.setCallbackContext(callbackContext);

        this.callbackContext = callbackContext;
    }

    public void openDatePicker(final boolean fromCurrentEvent) {
        // The date picker exists only once initialisePickers() has run.
        if(!initialised)
            return;

        JSONObject datePickerState = new JSONObject();
        try {
            // The allowed range runs from maxAgeMillis ago up to now; the starting date is the
            // player's time as selected by fromCurrentEvent.
            datePickerState.put("minDate", System.currentTimeMillis() - TimeFormatter.maxAgeMillis);
            datePickerState.put("maxDate", System.currentTimeMillis());
            datePickerState.put("currentDate", launcher.getTimeMillis(fromCurrentEvent));
            datePicker.setOptions(datePickerState, TimeFormatter.getTimeZone());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                datePicker.show(activity.getSupportFragmentManager(), "datePicker");
            }
        });

        // The opened event is sent right after show() is posted, not after the dialog appears.
        JSONObject result = new JSONObject();
        try {
            result.put("function", "DatePickerOpened");
        } catch (JSONException e) {}

        CVRVideoPlayer.sendPluginResult(result);
    }

    private void openFilterMenu() {
        if(!initialised)
            return;

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                filterPopup.show();
            }
        });
    }

    private void clearFilter(final boolean userTriggered) {
        if(!initialised)
            return;

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Clearing means selecting the "all" filter, labelled with the translated "filter"
                // string.
                selectFilter(new Filter(TimeFormatter.translate("filter"), "all"), userTriggered);
            }
        });
    }

    /**
     * Picks made through this overload count as user-triggered.
     */
    public void selectFilter(final Filter filter) {
        selectFilter(filter, true);
    }

    /**
     * The filter reaches the player only while launched, but the FilterPicked result is always
     * sent; analytics are tracked only for user picks.
     */
    public void selectFilter(final Filter filter, final boolean userTriggered) {
        if(launched) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    launcher.applyFilter(filter);
                }
            });
        }

        JSONObject result = new JSONObject();
        try {
            result.put("function", "FilterPicked");
            result.put("filter", filter.getValue());
        } catch (JSONException e) {}

        CVRVideoPlayer.sendPluginResult(result);
        if(userTriggered)
            CVRVideoPlayer.trackAnalytics("filter-picked", filter.getValue());
    }

    public void setOverlayView(FilterMenuView menu) {
        overlayView = menu;
    }

    public FilterMenuView getFilterPopup() {
        return filterPopup;
    }

    // Resets the player's hide timers while launched
    public void refresh() {
        if(launched)
            launcher.resetHideTimers();
    }

    public void pickDate(long pickedDate) {
        if(launched) {
            // The carousel seeks only while launched; the DatePicked result and event are sent
            // either way.
            launcher.seekCarouselTo(pickedDate);
        }

        JSONObject result = new JSONObject();
        try {
            result.put("function", "DatePicked");
            result.put("date", pickedDate);
        } catch (JSONException e) {}

        CVRVideoPlayer.sendPluginResult(result);
        CVRVideoPlayer.trackEvent("date-picked");
    }

    public FilterOptionList getFilterList() {
        return filterList;
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        // Passes the new orientation to the player, then reshows whichever picker or menu is open
        // so it fits the new configuration.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(launcher != null)
                    launcher.onOrientationChanged(config.orientation);
                handleBack();
            }
        });
    }

    private void handleBack() {
        if(!initialised) return;

        // An open date picker is dismissed and reopened with the player's current-event time;
        // otherwise the filter popup and overlay menu swap, with whichever is showing hidden and
        // the other shown.
        if(datePicker.isStarted()) {
            datePicker.updateCurrentDate();
            datePicker.dismiss();
            openDatePicker(/* current */ true);
        } else if(filterPopup.isShowing()) {
            filterPopup.hide();
            if(overlayView != null) {
                overlayView.show();
            }
        } else if(overlayView != null && overlayView.isShowing()) {
            overlayView.hide();
            filterPopup.show();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // The player pauses whenever the host activity pauses.
        if(launcher != null) {
            launcher.pause();
        }
    }

    @Override
    public void onDateChanged(long date) {
        pickDate(date);
    }

    @Override
    public void onDatePickerClosed() {
        // Once the picker closes, the player's hide check is scheduled again if the player is
        // shown.
        if(this.launched)
            launcher.scheduleHideCheck();

        JSONObject result = new JSONObject();
        try {
            result.put("function", "DatePickerClosed");
        } catch (JSONException e) {}

        CVRVideoPlayer.sendPluginResult(result);
    }
}
