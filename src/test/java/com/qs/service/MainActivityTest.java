/*
 * Launches MainActivity under Robolectric and checks what setup leaves behind: one view in the
 * content frame, a start request for ScanService, and a receiver for com.zkc.scancode that lasts
 * until the activity is destroyed.
 */
package com.qs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private boolean listensForScans() {
        // True while at least one receiver known to the application matches an intent carrying
        // this action.
        return !shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.zkc.scancode")).isEmpty();
    }

    @Test
    public void launchStartsScanServiceAndListensUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();

        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // Robolectric only records the start request, so the service itself never runs here.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        assertTrue(listensForScans());

        // Destroying the activity must unregister its receiver, or the check below still finds it.
        controller.destroy();
        assertFalse(listensForScans());
    }
}
