package com.elnotra.cvr;

/*
 * Listener notified when events get loaded or changed on a MotionEventTimeline
 */
interface MotionEventTimelineListener
{
    /**
     * Called from notifyListeners, which loadFromJson invokes; setEvents alone does not call it.
     */
    void onEventsChanged(MotionEventTimeline timeline);
}
