/*
 * Keeps one ordered list that holds both motion events and the date-range entries inserted between
 * them, plus the listeners to notify. setEvents copies the caller's list and rebuilds the day
 * grouping; loadFromJson appends parsed events and notifies listeners. The lookups read the same
 * list, date-range entries included, except getEventsOfType, which skips them.
 */
package com.elnotra.cvr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Holds the motion events of the timeline, groups them by day with date-range entries for
 the days in between, and notifies listeners when the events change.
 */

public class MotionEventTimeline
{
    private ArrayList<MotionEventTimelineListener> listeners = new ArrayList<MotionEventTimelineListener>();
    /**
     * Handed out live by getEvents, so positions in it include the inserted date-range entries.
     */
    private ArrayList<MotionEventItem> events = new ArrayList<MotionEventItem>();
    private int dayHeaderCount = 0;

    // Walks the events day by day from the oldest retained day and inserts a date-range entry
    // wherever whole days pass without events, and one for the days after the last event.
    private void groupEventsByDay()
    {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar tempCalendar = GregorianCalendar.getInstance();

        // The walk starts at midnight, in the formatter's time zone, of the oldest day within
        // maxAgeMillis.
        tempCalendar.setTimeInMillis((currentTimeMillis - TimeFormatter.maxAgeMillis));
        tempCalendar.setTimeZone(TimeFormatter.getTimeZone());
        tempCalendar.set(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), tempCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long currentDayStartTimeMillis = tempCalendar.getTimeInMillis();
        int eventCount = getEventCount();
        dayHeaderCount = 0;

        // i counts only original events; adding dayHeaderCount skips the entries already inserted
        // before them.
        for (int i = 0; i < eventCount; i++)
        {
            // An event inside the cursor day consumes that day, and only the very first event (i
            // == 0) is left unselected. Later events on a day already consumed fall into neither
            // branch and keep their flag.
            if (currentDayStartTimeMillis <= events.get(i + dayHeaderCount).getTimeMillis()
                    && events.get(i + dayHeaderCount).getTimeMillis() < currentDayStartTimeMillis + 86400000L)
            {
                events.get(i + dayHeaderCount).setSelected(i != 0);
                currentDayStartTimeMillis += 86400000L;
            }
            else
            {
                if (currentDayStartTimeMillis + 86400000L <= events.get(i + dayHeaderCount).getTimeMillis())
                {
                    events.get(i + dayHeaderCount).setSelected(true);
                    // Counts the whole days skipped before the event's day. With the cursor at day
                    // D and the event at D + 2.5 days, ceil(1.5) = 2, so the range covers D to D +
                    // 1. The entry is inserted before the event, and the cursor moves 3 days to D
                    // + 3, past the event's day.
                    int daysPassed = (int) Math.ceil((double) (events.get(i + dayHeaderCount).getTimeMillis() - currentDayStartTimeMillis - 86400000L) / 86400000L);
                    String range = TimeFormatter.formatRange(currentDayStartTimeMillis, currentDayStartTimeMillis + ((daysPassed - 1) * 86400000L));
                    events.add(i + dayHeaderCount++, new MotionEventItem(range, currentDayStartTimeMillis));
                    currentDayStartTimeMillis += (daysPassed + 1) * 86400000L;
                }
            }
        }

        // Days from the cursor up to now get one trailing entry; with now at D + 0.3 days,
        // ceil(0.3) = 1 gives a one-day range.
        if (currentDayStartTimeMillis < currentTimeMillis)
        {
            int daysPassed = (int) Math.ceil((double) (currentTimeMillis - currentDayStartTimeMillis) / 86400000L);
            String range = TimeFormatter.formatRange(currentDayStartTimeMillis, currentDayStartTimeMillis + ((daysPassed - 1) * 86400000L));
            events.add(new MotionEventItem(range, currentDayStartTimeMillis));
        }
    }

    public void loadFromJson(JSONArray array) throws JSONException
    {
        // Walks the array from its end, so the last element is appended first. Events are appended
        // to the current list without regrouping. A missing key makes org.json throw
        // JSONException, and any elements added before that stay in the list.
        for (int i = array.length() - 1; i >= 0; i--)
        {
            JSONObject jsonEvent = array.getJSONObject(i);

            String date = jsonEvent.getString("date");

            int eventId = jsonEvent.getInt("id");

            String imageUrl = jsonEvent.getString("imageUrl");
            JSONArray objectsInfo = jsonEvent.getJSONArray("objectInfo");

            MotionEventItem eventItem = new MotionEventItem(date, eventId, imageUrl, objectsInfo);
            events.add(eventItem);
        }
        notifyListeners();
    }

    /**
     * Returns the id of the first event whose 45-second window holds the time, or -1. It
     * stops at the first later event, assuming ascending order.
     */
    public int eventIdAtTime(long timeMillis)
    {

        for (MotionEventItem evt : events)
        {
            if (evt.getTimeMillis() <= timeMillis && timeMillis <= evt.getTimeMillis() + 45000)
                return evt.getEventId();

            if (timeMillis < evt.getTimeMillis())
                break;
        }
        return -1;
    }

    public ArrayList<MotionEventItem> getEvents()
    {
        return events;
    }

    public MotionEventItem getEvent(int i)
    {
        // An index out of range gives null instead of throwing.
        if (i < 0 || i >= events.size())
            return null;

        return events.get(i);
    }

    public int getEventCount()
    {
        return events.size();
    }

    public void setEvents(ArrayList<MotionEventItem> newEvents)
    {
        // The copy keeps inserted date-range entries out of the caller's list; listeners are not
        // notified here.
        events = new ArrayList<MotionEventItem>(newEvents);
        groupEventsByDay();
    }

    public ArrayList<MotionEventItem> getEventsOfType(MotionEventItem.MotionType motionType)
    {
        ArrayList<MotionEventItem> filteredList = new ArrayList<MotionEventItem>();

        for (MotionEventItem evt : events)
        {
            if (evt.isPlaceholder())
                continue;

            if (motionType == MotionEventItem.MotionType.ALL || evt.getType() == motionType)
            {
                filteredList.add(evt);
            }
        }
        return filteredList;
    }

    public void addListener(MotionEventTimelineListener listener)
    {
        // A second registration of the same listener, compared with equals, is ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void notifyListeners()
    {
        for (MotionEventTimelineListener listener : listeners)
        {
            listener.onEventsChanged(this);
        }
    }

}
