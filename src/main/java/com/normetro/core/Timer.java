/*
 * A one-shot or periodic timer owned by a core Thread. set computes an absolute expiry from the
 * clock and hands the timer to the thread's tree, and reset withdraws it. The thread's dispatch
 * loop calls getRemaining, fire and restart.
 */
package com.normetro.core;

public class Timer
    implements java.lang.Comparable<Timer>
{
    private Thread m_thread;
    private int m_timeout;
    private long m_expires;
    private boolean m_periodic;
    private boolean m_set;
    private TimerListener m_listener;

    public Timer(Thread thread, TimerListener listener, boolean periodic)
    {
        m_thread = thread;
        m_periodic = periodic;
        m_timeout = 0;
        m_set = false;
        m_listener = listener;
    }

    public Timer(Thread thread, TimerListener listener, boolean periodic, int timeout)
    {
        m_thread = thread;
        m_periodic = periodic;
        m_timeout = 0;
        m_set = false;
        m_listener = listener;
        set(timeout);
    }

    @Override
    public int compareTo(Timer timer)
    {
        int diff = Long.compare(m_expires, timer.m_expires);
        if(diff == 0)
            diff = hashCode() - timer.hashCode();
        return diff;
    }

    protected void fire()
    {
        // Cleared before the callback for one-shot timers, so the thread drops them unless the
        // listener calls set again.
        m_set = m_periodic;
        m_listener.timerEvent(this);
    }

    public int get()
    {
        return m_timeout;
    }

    protected long getRemaining()
    {
        return m_expires - System.currentTimeMillis();
    }

    public boolean isPeriodic()
    {
        return m_periodic;
    }

    public boolean isSet()
    {
        return m_set;
    }

    public void reset()
    {
        if(!m_set)
        {
            return;
        } else
        {
            m_set = false;
            m_thread.cancelTimer(this);
            return;
        }
    }

    protected void restart()
    {
        m_expires += m_timeout;
    }

    public void set(int timeout)
    {
        m_timeout = timeout;
        // Removed before m_expires changes, since the tree is sorted by it.
        if(m_set)
            m_thread.cancelTimer(this);
        m_set = true;
        m_expires = System.currentTimeMillis() + timeout;
        m_thread.setTimer(this);
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[Timeout: " + m_timeout + ", Periodic: " + m_periodic + ", Set: " + m_set + ", Expires: " + m_expires + "]";
    }
}
