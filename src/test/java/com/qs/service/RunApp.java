/*
 * Runs the app by hand. The activity is set up, and the service it asked for is started manually.
 * Each com.qs.scancode broadcast is printed while the main looper is pumped every 100 ms.
 */
package com.qs.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as the system would and prints each scan until run.seconds (default 10) have passed. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Builds the service from the very intent the activity started, since Robolectric never
        // starts it on its own.
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class,
                shadowOf(activity.get()).getNextStartedService()).create().startCommand(0, 1);
        activity.get().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("code: " + intent.getStringExtra("code"));
            }
        }, new IntentFilter("com.qs.scancode"));
        // run.seconds is multiplied by ten passes of 100 ms, so the default 10 gives 100 passes,
        // about ten seconds.
        for (int i = 0; i < Integer.getInteger("run.seconds", 10) * 10; i++) {
            Thread.sleep(100);
            // Broadcasts wait on the main looper under Robolectric, so nothing is printed until it
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service is destroyed first, so it stops reading before the activity goes.
        service.destroy();
        activity.destroy();
    }
}
