/*
 * Lets shared code reach the Context and schedule Runnables on the main thread or a pool, with
 * delays and removal.
 */
package com.syvaria.v3;

import android.content.Context;

/**
 * The application as the rest of the code sees it: its Context and where work runs.
 */
public interface IApplication
{
    Context getContext();

    boolean isInMainThread();

    void removeFromMainThread(Runnable task);

    void removeFromThreadPool(Runnable task);

    void runOnMainThread(Runnable task);

    void runOnMainThread(Runnable task, long delayMillis);

    void runOnThreadPool(Runnable task);

    /**
     * This delay is in seconds, unlike the millisecond delay of runOnMainThread.
     */
    void runOnThreadPool(Runnable task, long delaySecond);
}
