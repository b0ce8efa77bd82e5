package com.elvetro;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Before Robolectric builds each test's app, the loads that the previous test's screens started in
 * the background end. One still running would reach the new app while it has no activity thread
 * yet (a pickup load starts its trips through the SDK's context), and that test would fail.
 */
public class PreviousLoadsEnd implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
            long end = System.currentTimeMillis() + 15000;
            while ((loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
