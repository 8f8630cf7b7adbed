/*
 * Routes calls from native code onto Java threads and back into native code. Timers and work items
 * run on the shared executor and pass their id to a native callback. Hourglass syncs and handle
 * calls are posted to the activity's UI thread and are dropped when no activity is set. The
 * executor must be assigned before any timer or work item is dispatched.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UIThread {

    public static class TimerTask2 implements Runnable {
        public long timerId;

        public TimerTask2(long timerId) {
            this.timerId = timerId;
        }

        @Override
        public void run() {
            timerCallback(timerId);
        }
    }

    public static class WorkItemTask implements Runnable {
        public long itemId;

        public WorkItemTask(long itemId) {
            this.itemId = itemId;
        }

        @Override
        public void run() {
            workItemCallback(itemId);
        }
    }

    public static class SystemThreadTask implements Runnable {
        public long handle;

        @Override
        public void run() {
            PerformOnSystemThread(handle);
        }
    }

    /**
     * Not assigned in this class; dispatchTimer and dispatchWorkItem use it without a null check.
     */
    public static ScheduledThreadPoolExecutor executor;

    @Keep
    public static void syncHourglassOnUIThread() {
        Activity activity = App.sActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeHourglassSync();
                }
            });
        }
    }

    @Keep
    public static void dispatchTimer(long timerId, long timeout) {
        // The timeout is in milliseconds, and timerCallback runs on an executor thread, not the UI
        // thread.
        UIThread.executor.schedule(new UIThread.TimerTask2(timerId), timeout, TimeUnit.MILLISECONDS);
    }

    @Keep
    public static void dispatchWorkItem(long itemId) {
        // Runs as soon as an executor thread is free, with no delay.
        UIThread.executor.execute(new UIThread.WorkItemTask(itemId));
    }

    @Keep
    public static void ucall(long handle) {
        Activity activity = App.sActivity;
        if (activity != null) {
            // A task per call, so a handle posted earlier is not overwritten before it runs.
            SystemThreadTask systemTask = new SystemThreadTask();
            systemTask.handle = handle;
            activity.runOnUiThread(systemTask);
        }
    }

    public static native void NativeHourglassSync();
    public static native void PerformOnSystemThread(long handle);

    public static native void timerCallback(long id);
    public static native void workItemCallback(long id);
}
