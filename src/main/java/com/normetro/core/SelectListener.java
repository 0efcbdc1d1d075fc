package com.normetro.core;

import java.nio.channels.SelectableChannel;

/**
 * Receives the ready operations of a channel registered with a ThreadSelector.
 */
public interface SelectListener
{
    /**
     * Called on the loop thread with the ready operations (SelectionKey.OP_*) of the channel.
     */
    void event(SelectableChannel channel, int readyOps);
}
