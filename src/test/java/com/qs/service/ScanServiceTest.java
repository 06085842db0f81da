/*
 * Tests ScanService against the CommonApi stub. The port is a temporary file named by the
 * commonapi.com property, and a scan is text appended to it. Results are read back as pin levels
 * and as broadcasts recorded by the shadow application. Pin state is static in the stub, so setUp
 * drives both pins low before each test, and this class sees the same pins as the service.
 */
package com.qs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.zyapi.CommonApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    private static final int PIN_1 = 78;
    private static final int PIN_2 = 86;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CommonApi pins = new CommonApi();
    private File port;

    @Before
    public void setUp() throws IOException {
        // setGpioDir comes first because the stub ignores setGpioOut on a pin that is not an
        // output.
        for (int pin : new int[] {PIN_1, PIN_2}) {
            pins.setGpioDir(pin, 1);
            pins.setGpioOut(pin, 0);
        }
        // The stub opens the file at its end, so only text appended after the service starts is
        // read.
        port = folder.newFile();
        System.setProperty("commonapi.com", port.getPath());
    }

    private ServiceController<ScanService> startService() {
        return Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
    }

    private void scan(String code) throws IOException {
        try (FileWriter writer = new FileWriter(port, true)) {
            writer.write(code);
        }
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds. The list is rebuilt each pass because
     * recorded broadcasts accumulate over the whole test. It returns what it has even when fewer
     * than atLeast arrived, so callers assert the size.
     */
    private List<Intent> scans(int atLeast) throws InterruptedException {
        List<Intent> scans = new ArrayList<>();
        for (int i = 0; i < 50 && scans.size() < atLeast; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            scans.clear();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (intent.getAction().endsWith(".scancode")) {
                    scans.add(intent);
                }
            }
        }
        return scans;
    }

    private void assertPins(int level1, int level2) {
        assertEquals(level1, pins.getGpioIn(PIN_1));
        assertEquals(level2, pins.getGpioIn(PIN_2));
    }

    @Test
    public void startDrivesPinsHighWithOrWithoutPort() throws Exception {
        startService();
        assertPins(1, 1);

        // Rerunning setUp drives the pins low again, so the second start must raise them itself.
        // The new path lies under a plain file, so opening it fails and no scan can arrive.
        setUp();
        System.setProperty("commonapi.com", new File(port, "missing").getPath());
        startService();
        assertPins(1, 1);
        assertTrue(scans(1).isEmpty());
    }

    @Test
    public void eachScanIsBroadcastOnceUnderBothActions() throws Exception {
        startService();
        scan("6901234567892\r\n");
        // One line yields two broadcasts, com.qs first, with the trailing CR LF removed from the
        // code.
        List<Intent> scans = scans(2);
        assertEquals(2, scans.size());
        assertEquals("com.qs.scancode", scans.get(0).getAction());
        assertEquals("com.zkc.scancode", scans.get(1).getAction());
        assertEquals("6901234567892", scans.get(0).getStringExtra("code"));
        assertEquals("6901234567892", scans.get(1).getStringExtra("code"));

        scan("4006381333931\r\n");
        scans = scans(4);
        assertEquals(4, scans.size());
        assertEquals("4006381333931", scans.get(2).getStringExtra("code"));
        assertEquals("4006381333931", scans.get(3).getStringExtra("code"));
    }

    @Test
    public void destroyStopsReadingSoARestartBroadcastsEachScanOnce() throws Exception {
        startService().destroy();
        startService();
        scan("6901234567892\r\n");
        // Asking for three forces the full wait; exactly two shows the destroyed instance no
        // longer reads the file.
        assertEquals(2, scans(3).size());
    }

    @Test
    public void openScanPollsUntilAScanEndsIt() throws Exception {
        startService();
        ScanService.openScan();
        assertPins(1, 0);
        // idleFor moves the scheduler clock one second; unchanged levels show the poll is still
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPins(1, 0);

        scan("6901234567892\r\n");
        scans(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a scan, the next poll ends it and the first pin goes low as well.
        assertPins(0, 0);
    }

    @Test
    public void screenOffDrivesPinsLow() {
        startService();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertPins(0, 0);
    }
}
