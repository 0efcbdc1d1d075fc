package com.normetro.core;

import android.util.Log;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * Wraps the java.nio Selector of one core Thread. Each channel is registered with the
 * SelectListener that handles it, and select() dispatches every ready key to that listener.
 */
public class ThreadSelector
{
    private static final String LOG_TAG = "ThreadSelector";
    private Selector m_selector;

    public void open() throws IOException
    {
        m_selector = Selector.open();
    }

    /**
     * Waits up to ms milliseconds (at least 1) and calls event() on the listener of each ready
     * channel, then clears the selected set.
     */
    public void select(int ms) throws IOException
    {
        m_selector.select(Math.max(1, ms));
        Iterator<SelectionKey> keys = m_selector.selectedKeys().iterator();
        while(keys.hasNext())
        {
            SelectionKey key = keys.next();
            keys.remove();
            // A key cancelled by an earlier listener in this round is skipped.
            if(key.isValid())
                ((SelectListener)key.attachment()).event(key.channel(), key.readyOps());
        }
    }

    /** Makes a blocked select() return; safe from any thread. */
    public void wakeup()
    {
        m_selector.wakeup();
    }

    public void close()
    {
        try
        {
            m_selector.close();
        }
        catch(IOException e)
        {
            Log.d(LOG_TAG, "ThreadSelector.close: " + e);
        }
    }

    /** Registers a non-blocking channel for the given operations. */
    public void addChannel(SelectableChannel channel, SelectListener listener, int ops) throws IOException
    {
        channel.register(m_selector, ops, listener);
    }

    /** Changes the operations a registered channel waits for. */
    public void setInterest(SelectableChannel channel, int ops)
    {
        SelectionKey key = channel.keyFor(m_selector);
        if(key != null && key.isValid())
            key.interestOps(ops);
    }

    public void removeChannel(SelectableChannel channel)
    {
        SelectionKey key = channel.keyFor(m_selector);
        if(key != null)
            key.cancel();
    }

}
