/*
 * Drives the app's start through the test host: the opening screen, the permission check, the GPS
 * prompt and the hand-over to the main screen. Each test sets the host's flags before start(),
 * then reads the current activity, the toasts, the event log and the latest dialog. Wait times
 * bound when the main screen may appear.
 */
package com.dalnevel.refitcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnevel.refitcam.main.MainActivity;
import com.dalnevel.refitcam.main.OpeningActivity;

import org.junit.Test;

/** The start: the launcher asks the permissions, checks GPS and opens the main screen after 2 s. */
public class StartTest extends AppTestBase {

    @Test
    public void permissionsAllowedAndGpsOnOpenMainScreenAfterTwoSeconds() {
        host.start();
        assertTrue(host.current() instanceof OpeningActivity);
        // At 1.5 s the opening screen must still be current, and within 2 s more the main screen
        // must replace it, so the switch falls between 1.5 and 3.5 s.
        host.waitMs(1500);
        assertTrue("still the opening screen", host.current() instanceof OpeningActivity);
        assertTrue(host.waitFor(2000, () -> host.current() instanceof MainActivity));
        // The event log must also show the opening screen finished, not just covered.
        assertTrue(host.events().contains("closed: OpeningActivity"));
    }

    @Test
    public void deniedPermissionShowsToastAndCloses() {
        // Set before start() so the request for the camera permission is answered with a denial.
        host.deniedPermission = android.Manifest.permission.CAMERA;
        host.start().waitMs(300);
        // No current activity means the app closed itself within 300 ms.
        assertNull(host.current());
        assertTrue(host.toasts().contains(string(R.string.permission_rationale_message)));
    }

    @Test
    public void gpsOffAsksUntilTurnedOn() {
        host.gpsOn = false;
        host.start();
        assertEquals(string(R.string.gpsRequireEnable), messageOfLatestDialog());

        // Declining shows a toast and brings the same dialog back instead of going on.
        host.answer(false);
        assertTrue(host.toasts().contains(string(R.string.gpsRequireEnableMessage)));
        assertEquals("No re-checks: the dialog again", string(R.string.gpsRequireEnable), messageOfLatestDialog());

        // Accepting must open the system location settings, after which the main screen appears
        // within 3 s.
        host.answer(true);
        assertTrue(host.events().contains("system screen: android.settings.LOCATION_SOURCE_SETTINGS"));
        assertTrue(host.waitFor(3000, () -> host.current() instanceof MainActivity));
    }

    private String messageOfLatestDialog() {
        // android.R.id.message is the standard text view of an AlertDialog's message.
        android.widget.TextView message = host.latestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Resolves text through the Robolectric application so assertions use the app's own strings;
     * package-visible and static so other tests import it.
     */
    static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
