/*
 * create starts a Java thread and blocks on a semaphore until threadBegin has run there; the
 * static run instead runs the loop on the caller's thread. Each pass fires due timers from a
 * TreeSet ordered by expiry. It then waits on the selector for at most the time to the next timer
 * and delivers queued reflective calls. invokeAsync/invokeSync queue under m_lock and wake the
 * selector, and stop clears m_run under the same lock. On exit the finally block calls threadEnd
 * and drops the timers, queue and selector, after which invoke calls throw IOException.
 */
package com.normetro.core;

import android.util.Log;

import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Event loop thread that dispatches timers, selector wakeups and
 * method invocations posted from other threads.
 */
public class Thread implements Runnable
{
    private static final String LOG_TAG = "CoreThread";
    static boolean m_first = true;
    private ThreadListener m_listener;
    private ThreadSelector m_selector;
    private Timer m_dispatchedTimer;
    private TreeSet<Timer> m_timerTree;
    private Vector<ThreadMessage> m_messageQueue;
    private String m_name;
    private ReentrantLock m_lock;
    private boolean m_run;
    private boolean m_timerSet;
    private Semaphore m_startSemaphore;
    private Exception m_beginException;
    private java.lang.Thread m_thread;

    private Thread(ThreadListener listener, String name)
    {
        m_name = name;
        m_run = true;
        m_listener = listener;
        m_selector = null;
        m_timerTree = null;
        m_dispatchedTimer = null;
        m_timerSet = false;
        m_lock = new ReentrantLock();
        m_messageQueue = null;
    }

    /**
     * Returns only after threadBegin has run on the new thread; a failure there is only visible
     * through getBeginException().
     */
    public static Thread create(ThreadListener listener, String name)
        throws InterruptedException
    {
        Thread thread = new Thread(listener, name);
        thread.start();
        return thread;
    }

    // fires all expired timers and returns the wait time until the next one
    private int dispatchTimers()
    {
        while(!m_timerTree.isEmpty())
        {
            Timer timer = m_timerTree.first();
            // The tree is ordered by expiry, so if the first timer is not due, none are.
            int timeout = (int)timer.getRemaining();
            if(timeout > 0)
                return Math.max(0, timeout);
            // Taken out before firing because the listener may change m_expires, and the TreeSet
            // must not hold a timer whose sort key changes.
            if(!m_timerTree.remove(timer))
                Log.d(LOG_TAG, "Thread.dispatchTimers: Cannot remove timer in thread: " + m_name);
            m_dispatchedTimer = timer;
            // If the listener calls set on this timer during fire, setTimer only raises
            // m_timerSet, and the timer is re-added below with its new expiry.
            m_timerSet = false;
            timer.fire();
            m_dispatchedTimer = null;
            if(timer.isSet())
            {
                if(timer.isPeriodic() && !m_timerSet)
                    timer.restart();
                m_timerTree.add(timer);
            }
        }

        // With no timers, the select waits up to 10 s unless woken.
        return 10000;
    }

    private void handleMessages()
    {
        // Removes the head before delivering it, so messages queued during delivery are handled in
        // this same pass.
        for(; m_messageQueue.size() != 0; m_messageQueue.remove(0).deliver()) { }
    }

    public static Thread run(ThreadListener listener, String name)
    {
        Thread thread = new Thread(listener, name);
        // Returns only after the loop has exited and the finally block has torn everything down.
        thread.run();
        return thread;
    }

    private void stop()
    {
        // The lock keeps this from interleaving with the teardown in run's finally, which nulls
        // m_selector under the same lock. wakeup ends a blocked select so m_run is re-read.
        m_lock.lock();
        m_run = false;
        if(m_selector != null)
            m_selector.wakeup();
        m_lock.unlock();
    }

    protected void cancelTimer(Timer timer)
    {
        if(!m_timerTree.remove(timer))
            Log.d(LOG_TAG, "Thread.cancelTimer: Cannot remove timer in thread: " + m_name);
    }

    public ThreadSelector getSelector()
    {
        return m_selector;
    }

    public Exception getBeginException()
    {
        return m_beginException;
    }

    public void invokeAsync(Object target, String method, Class<?> parameter_type[], Object parameters[])
        throws IOException
    {
        // Held until the wakeup so the selector cannot be closed and nulled between the null check
        // and the wakeup.
        m_lock.lock();
        if(m_selector == null)
        {
            Log.d(LOG_TAG, "Thread.invokeAsync: Selector is invalid in thread: " + m_name);
            m_lock.unlock();
            throw new IOException("Cannot invoke method [Thread no longer running].");
        }
        ThreadMessage message = new ThreadMessage(target, method, parameter_type, parameters, false);
        m_messageQueue.add(message);
        m_selector.wakeup();
        m_lock.unlock();
    }

    public Object invokeSync(Object target, String method, Class<?> parameter_type[], Object parameters[])
        throws IOException
    {
        m_lock.lock();
        if(m_selector == null)
        {
            Log.d(LOG_TAG, "Thread.invokeSync: Selector is invalid in trhead: " + m_name);
            m_lock.unlock();
            throw new IOException("Cannot invoke method [Invalid selector].");
        }
        ThreadMessage message = new ThreadMessage(target, method, parameter_type, parameters, true);
        m_messageQueue.add(message);
        m_selector.wakeup();
        m_lock.unlock();
        // Blocks after the lock is released, until handleMessages on the loop thread delivers the
        // message. Called from the loop thread itself, it would wait on a delivery that thread
        // never gets to make.
        return message.waitComplete();
    }

    public void quit()
    {
        stop();
        // m_thread is set only by start; a thread made through the static run is not joined.
        // Called from the loop thread, join would wait on itself, so quitComplete only signals.
        if(m_thread != null)
            try
            {
                m_thread.join();
            }
            catch(InterruptedException e) { }
    }

    public void quitComplete()
    {
        stop();
    }

    @Override
    public void run()
    {
        try
        {
            m_timerTree = new TreeSet<Timer>();
            m_selector = new ThreadSelector();
            m_selector.open();
            m_messageQueue = new Vector<ThreadMessage>();
            try
            {
                if(m_listener != null)
                    m_listener.threadBegin(this);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                m_beginException = e;
                Log.d(LOG_TAG, "Thread.run [threadBegin exception]: " + m_name, e);

            }
            catch(java.lang.Error e)
            {
                e.printStackTrace();
                // An Error is not kept; it is replaced by a generic IOException so
                // getBeginException still shows the failure.
                m_beginException = new IOException("Error exception");
                Log.d(LOG_TAG, "Thread.run [threadBegin error]: " + m_name, e);
            }
            // Released even after a failed threadBegin so create returns, and then the loop is
            // skipped.
            if(m_startSemaphore != null)
                m_startSemaphore.release(1);
            if(m_beginException == null)
            {
                while(m_run)
                {
                    int timeout = dispatchTimers();
                    m_selector.select(timeout);
                    handleMessages();
                }
                // the listener may refuse to quit, in which case the loop runs again
                if(m_listener == null || m_listener.threadQuit(this))
                    return;
                // The listener gets one refusal: when this second loop stops, the thread ends
                // without asking threadQuit again.
                m_run = true;
                while(m_run)
                {
                    int timeout = dispatchTimers();
                    m_selector.select(timeout);
                    handleMessages();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "Thread.run: thread: " + m_name, e);
        }
        catch(java.lang.Error e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "Thread.run: thread: " + m_name, e);
        }
        finally
        {
            // Under the lock, so invoke callers see either a live selector or null, never a closed
            // one.
            m_lock.lock();
            if(m_listener != null)
            {
                m_listener.threadEnd(this);
                m_listener = null;
            }
            if(m_timerTree != null)
            {
                m_timerTree.clear();
                m_timerTree = null;
            }
            if(m_messageQueue != null)
            {
                m_messageQueue.clear();
                m_messageQueue = null;
            }
            if(m_selector != null)
            {
                m_selector.close();
                m_selector = null;
            }
            m_dispatchedTimer = null;
            m_lock.unlock();
        }
    }

    protected void setTimer(Timer timer)
    {
        // A timer re-set from its own fire callback stays out of the tree until dispatchTimers
        // re-adds it. This method and cancelTimer take no lock; the tree is read by dispatchTimers
        // on the loop thread.
        if(m_dispatchedTimer == timer)
            m_timerSet = true;
        else
            m_timerTree.add(timer);
    }

    public void start()
        throws InterruptedException
    {
        // Created before the thread starts so run finds it; acquire blocks until run releases it
        // after threadBegin.
        m_startSemaphore = new Semaphore(0);
        m_thread = new java.lang.Thread(this);
        m_thread.start();
        m_startSemaphore.acquire();
        m_startSemaphore = null;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "[Name: " + m_name + ", Selector: " + m_selector + ", Run: " + m_run + ", Timers: " + (m_timerTree == null ? 0 : m_timerTree.size()) + "]";
    }





    private class ThreadMessage
    {

        public void deliver()
        {
            try
            {
                // A null target means the call goes to the listener.
                if(m_object == null)
                    m_object = m_listener;
                // getMethod finds only public methods whose parameter types match m_types exactly.
                // Any lookup or invocation failure is logged and gives a null result.
                java.lang.reflect.Method method = m_object.getClass().getMethod(m_method, m_types);
                m_retval = method.invoke(m_object, m_args);
            }
            catch(Exception exception)
            {
                Log.d(LOG_TAG, "ThreadMessage.deliver " + m_object.getClass().getCanonicalName() + "." + m_method + " in thread: " + m_name + " [" + exception + "]");
                m_retval = null;
            }
            // Released after m_retval is written, so the waiter reads the final value.
            if(m_semaphore != null)
                m_semaphore.release(1);
        }

        public Object waitComplete()
        {
            try
            {
                if(m_semaphore != null)
                {
                    m_semaphore.acquire();
                    return m_retval;
                }
            }
            catch(InterruptedException exception)
            {
                Log.d(LOG_TAG, "ThreadMessage.waitComplete in thread: " + m_name + " [" + exception + "]");
            }
            // Async messages have no semaphore and return null at once, as does an interrupted
            // wait.
            return null;
        }

        private Object m_retval;
        private Object m_object;
        private String m_method;
        private Class<?> m_types[];
        private Object m_args[];
        private Semaphore m_semaphore;

        public ThreadMessage(Object object, String method, Class<?> parameter_type[], Object parameters[], boolean sync)
        {
            m_object = object;
            m_method = method;
            m_types = parameter_type;
            m_args = parameters;
            if(sync)
                m_semaphore = new Semaphore(0);
        }
    }
}
