package com.elnotra.datepicker;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows the native date picker. Each chosen date and the dialog's closing go
 * back over the callback passed to the most recent "open".
 */
public class XHDatePicker extends CordovaPlugin implements DatePickerListener
{

	CallbackContext                         callbackContext;
	DatePickerFragment                      pickerFragment;
	/** Set for the dismiss before a re-show, which is no close for JavaScript. */
	boolean                                 reshowing;
	
	@Override
	public void pluginInitialize()
	{
		pickerFragment = new DatePickerFragment();
		pickerFragment.addListener(this);
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("open"))
			open(args.getJSONObject(0), callbackContext);
		else if (action.equals("close"))
			close();
		else
			return false;
		return true;
	}

	private void open(JSONObject options, CallbackContext callbackContext) throws JSONException
	{
		this.callbackContext = callbackContext;
		pickerFragment.setOptions(options);
		// Options are applied on the calling thread. Only showing the fragment runs on the UI
		// thread, and it needs the activity to be a FragmentActivity.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A picker already showing stays; adding the fragment again would throw.
				if (!pickerFragment.isAdded())
					pickerFragment.show(((FragmentActivity)cordova.getActivity()).getSupportFragmentManager(), "XHDatePicker");
			}
		});
	}

	private void close()
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A picker never shown has no fragment manager to dismiss it from.
				if (pickerFragment.isAdded())
					pickerFragment.dismiss();
			}
		});
	}

	@Override
	public void onDateChanged(long currentDate)
	{
		PluginResult result = new PluginResult(PluginResult.Status.OK, currentDate);
		// The callback is kept so later date changes and the close event still reach the same
		// JavaScript callback.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void onDatePickerClosed()
	{
		// The dialog also stops when the app goes to the background and for the dismiss before a
		// re-show; only its removal otherwise closes the picker.
		if (reshowing)
		{
			reshowing = false;
			return;
		}
		if (!pickerFragment.isRemoving())
			return;
		JSONObject result = new JSONObject();
		try
		{
			result.put("function", "DatePickerClosed");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
		// This result does not keep the callback, so it is the last one that callback receives.
		callbackContext.sendPluginResult(pr);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The day shown in the picker is saved into the options before dismissing. The
				// re-shown dialog then opens on that day rather than on the date given at open.
				if (pickerFragment.isStarted()) {
					pickerFragment.updateCurrentDate();
					reshowing = true;
					pickerFragment.dismiss();
					pickerFragment.show(((FragmentActivity)cordova.getActivity()).getSupportFragmentManager(), "XHDatePicker");
				}
				
			}
		});
	}
}
