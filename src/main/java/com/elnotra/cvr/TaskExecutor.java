/*
 * Runs tasks on a fixed pool of eight threads, taking work from its own stack. Each enqueue pushes
 * a task and may submit a worker. Each worker pops whatever is on top when it starts, runs it,
 * then calls runNext again, so pending tasks keep draining as workers finish.
 */
package com.elnotra.cvr;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes background tasks with a limit on the number of active threads;
 * pending runnables are kept on a stack, so the most recently enqueued one runs first.
 */
public class TaskExecutor
{
    private final int maxThreads = 8;
    private Deque<Runnable> pendingTasks = new ArrayDeque<Runnable>();
    ThreadPoolExecutor executor;
    private Object lock = new Object();

    TaskExecutor()
    {
        // Core and maximum size are both eight with an unbounded queue, so extra workers wait
        // instead of adding threads.
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void enqueue(Runnable runnable)
    {
        synchronized (lock)
        {
            pendingTasks.push(runnable);
        }
        runNext();
    }

    private void runNext()
    {
        synchronized (lock)
        {
            // nothing left to run
            if (pendingTasks.isEmpty())
                return;
        }
        // A worker is submitted only while fewer than eight are active; otherwise the pushed task
        // waits on the stack for a running worker's finally block.
        if (executor.getActiveCount() < maxThreads)
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The task is chosen when the worker runs, not when it was submitted, so
                        // the stack may already be empty.
                        Runnable task = null;
                        synchronized (lock)
                        {
                            if (!pendingTasks.isEmpty())
                            {
                                task = pendingTasks.pop();
                            }
                        }
                        if (task != null)
                        {
                            task.run();
                        }
                    }
                    finally
                    {
                        runNext();
                    }
                }
            });
    }
}
