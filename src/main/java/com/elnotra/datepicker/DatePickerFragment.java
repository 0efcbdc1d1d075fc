/*
 * Shows a date picker dialog set up from a JSON options object and reports results to its
 * listeners as epoch milliseconds. setOptions must run before the dialog is built, since
 * onCreateDialog reads the start date, limits and time zone it stored. onDateSet turns the chosen
 * day into a timestamp in that zone and passes it to each listener, and onStop tells each listener
 * the dialog stopped. updateCurrentDate writes the picker's day back into the options, so a dialog
 * built again opens on it.
 */
package com.elnotra.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{

	/**
	 * Listeners are called in the order added, once per entry.
	 */
	private ArrayList<DatePickerListener> listeners = new ArrayList<DatePickerListener>();
	private JSONObject                    options;
	private TimeZone                      timeZone;
	private DatePickerDialog              dialog;
	/**
	 * True between onStart and onStop, so a stopped or never-shown dialog reads false.
	 */
	private boolean started;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(options.getLong("currentDate"));
			// Setting the zone after the instant keeps the instant and recomputes year, month and
			// day in that zone.
			cal.setTimeZone(timeZone);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// The theme is looked up by name in the app's own package at run time.
			int style = getActivity().getResources().getIdentifier("CordovaDatePickerStyle", "style", getActivity().getApplicationContext().getPackageName());
			dialog = new DatePickerDialog(getActivity(),style,this, year, month, day);

			long minDate = options.getLong("minDate");
			long maxDate = options.getLong("maxDate");

			// A limit of -1 leaves that side unbounded.
			if (minDate != -1)
			{
				dialog.getDatePicker().setMinDate(minDate);
			}
			if (maxDate != -1)
			{
				dialog.getDatePicker().setMaxDate(maxDate);
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// Starts from now, so the current hour, minute and second stay in the result and only the
		// date changes.
		Calendar cal = Calendar.getInstance();
		// The zone is set before the fields, so year, month and day are read as a date in that
		// zone.
		cal.setTimeZone(timeZone);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		long time = cal.getTimeInMillis();
		for (DatePickerListener listener : listeners)
		{
			listener.onDateChanged(time);
		}

	}
	
	public boolean isStarted() {
	    return started;
	}
 
	public void onStart() {
	    super.onStart();
	    started = true;
	}	
 
	public void onStop() {
	    super.onStop();
	    started = false;
	    for (DatePickerListener listener : listeners)
		{
			listener.onDatePickerClosed();
		}
	}

	/**
	 * Builds a custom zone ID from an offset in minutes, e.g. -330 gives "GMT-0530" and 90 gives
	 * "GMT+0130".
	 */
	private void applyTimeZone(int timezoneMinutes)
	{
		String tzString = "GMT" + (timezoneMinutes < 0 ? "-" : "+");
		int minutes = Math.abs(timezoneMinutes);
		int hours = minutes / 60;
		minutes = minutes % 60;
		tzString += String.format("%02d", hours);
		tzString += String.format("%02d", minutes);
		timeZone = TimeZone.getTimeZone(tzString);
	}
	
	/**
	 * "timeZone" must be a whole number of minutes, else getInt throws and the new options are
	 * kept without a zone change.
	 */
	public void setOptions(JSONObject options) throws JSONException
	{
		this.options = options;
		applyTimeZone(options.getInt("timeZone"));
	}

	public void setOptions(JSONObject options, TimeZone timeZone)
	{
		this.options = options;
		this.timeZone = timeZone;
	}

	/**
	 * Needs the dialog built by onCreateDialog.
	 */
	public void updateCurrentDate()
	{
		DatePicker picker = dialog.getDatePicker();
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(timeZone);
		cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
		cal.set(Calendar.MONTH, picker.getMonth());
		cal.set(Calendar.YEAR, picker.getYear());
		long time = cal.getTimeInMillis();
		try
		{
			options.put("currentDate", time);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void addListener(DatePickerListener listener)
	{
		listeners.add(listener);
	}
}
