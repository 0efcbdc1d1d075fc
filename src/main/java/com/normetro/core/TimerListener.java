package com.normetro.core;

/**
 * Receives the expiry of a Timer on its thread.
 */
public interface TimerListener
{
    void timerEvent(Timer timer);
}
