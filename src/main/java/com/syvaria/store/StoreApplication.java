/*
 * Serves as the app's process-wide Application object and its IApplication implementation, giving
 * the rest of the store a context, a main-thread handler and a scheduled worker pool. The
 * constructor publishes the instance through getInstance, attachBaseContext decides whether this
 * is the main process, and onCreate builds the handler and pool before handing the object to
 * PrepareTool and starting WakeService. Main-thread methods post to the handler, and thread-pool
 * methods submit to the executor.
 */
package com.syvaria.store;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syvaria.store.foundation.wake.WakeService;
import com.syvaria.v3.IApplication;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreApplication extends Application implements IApplication
{
    private static StoreApplication _instance;
    /**
     * Returns null until the framework constructs the application, and the handler and pool exist
     * only once onCreate has run.
     */
    public static StoreApplication getInstance()
    {
        return _instance;
    }
    
    private boolean mIsMainProcess;
    private Handler mMainHandler;
    /**
     * Set in onCreate; until then it is 0, which matches no thread, so isInMainThread returns
     * false.
     */
    private long mMainThreadId;
    private ScheduledThreadPoolExecutor mWorkThreads;
    
    public StoreApplication()
    {
        _instance = this;
    }
    
    @Override
    public void attachBaseContext (Context base)
    {
        super.attachBaseContext(base);
        
        String curProcessName = getCurProcessName();
        // The main process is the one whose name equals the package name. Other processes of the
        // app have different names; a name that can't be found counts as the main process, the
        // only one that the manifest declares.
        mIsMainProcess = curProcessName == null || curProcessName.equals(base.getPackageName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        mMainThreadId = Thread.currentThread().getId();
        // Created on the thread that runs onCreate, so it binds to that thread's looper and posted
        // tasks run there.
        mMainHandler = new Handler();
        // Three core threads; tasks beyond three wait in the queue rather than adding threads.
        mWorkThreads = new ScheduledThreadPoolExecutor(3, new ThreadFactory()
        {
            // incrementAndGet returns the new value, so the first thread is named worker-1025, the
            // next worker-1026.
            final AtomicInteger idMaker = new AtomicInteger(1024);

            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, "worker-" + idMaker.incrementAndGet());
            }
        });
        
        // Runs after the handler and pool exist, because prepare stores this object in
        // AppEnv.application and later code schedules work through it.
        PrepareTool.prepare(this);
        
        Intent intent = new Intent(this, WakeService.class);
        startService(intent);
    }
    
    public boolean isMainProcess()
    {
        return mIsMainProcess;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public boolean isInMainThread()
    {
        return mMainThreadId == Thread.currentThread().getId();
    }

    @Override
    public void removeFromMainThread(Runnable task)
    {
        // Removes only pending posts of this exact Runnable; a task already running is not
        // stopped.
        mMainHandler.removeCallbacks(task);
    }
    
    @Override
    public void removeFromThreadPool(Runnable task)
    {
        mWorkThreads.remove(task);
    }

    @Override
    public void runOnMainThread(Runnable task)
    {
        mMainHandler.post(task);
    }

    @Override
    public void runOnMainThread(Runnable task, long delayMillis)
    {
        mMainHandler.postDelayed(task, delayMillis);
    }

    @Override
    public void runOnThreadPool(Runnable task)
    {
        mWorkThreads.execute(task);        
    }

    @Override
    public void runOnThreadPool(Runnable task, long delaySecond)
    {
        // The delay is in seconds here but in milliseconds in runOnMainThread: runOnThreadPool(t,
        // 2) waits 2 seconds, while runOnMainThread(t, 2) waits 2 ms.
        mWorkThreads.schedule(task, delaySecond, TimeUnit.SECONDS);
    }
    
    /**
     * Looks for the running process whose pid matches this one and returns its name. No match, or
     * any exception during the lookup, gives null, which attachBaseContext treats as the main
     * process.
     */
    private String getCurProcessName()
    {
        String curProcessName = null;
        try
        {
            int pid = android.os.Process.myPid();
            final ActivityManager activityManager = (ActivityManager)getSystemService (Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses())
            {
                if (appProcess.pid == pid)
                {
                    curProcessName = appProcess.processName;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return curProcessName;
    }
}
