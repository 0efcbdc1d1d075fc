/*
 * Receives a picked date in epoch milliseconds, and each dialog stop.
 */
package com.elnotra.datepicker;

public interface DatePickerListener
{
	public void onDateChanged(long currentDate);
	public void onDatePickerClosed();
}
