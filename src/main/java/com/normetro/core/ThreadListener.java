package com.normetro.core;

/**
 * Life cycle of a core Thread, called on that thread.
 */
public interface ThreadListener
{
    /** Runs before the loop starts; an exception stops the thread. */
    void threadBegin(Thread thread) throws Exception;

    /** Runs after the loop has ended, also when threadBegin failed. */
    void threadEnd(Thread thread);

    /** Asked when the loop stops; false runs the loop once more. */
    boolean threadQuit(Thread thread);
}
