/*
 * Robolectric tests of MainActivity: what the screen shows at start, how the device state text and
 * live controls follow the device link, and which system prompts a resume starts. Each test builds
 * its own activity with Robolectric.buildActivity(...).setup(), which runs create, start and
 * resume. The link is driven through BleLinkTest's static helpers on the shared MAC, and
 * stateShown reads the result. The prompt test sets the Bluetooth adapter and GPS state before
 * setup, because the first resume is where the prompts are issued.
 */
package com.fenvara.live360;

import static com.fenvara.live360.BleLinkTest.MAC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.widget.LiveAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The state text is the first child of the view_ble_dev_state group, so a layout that moves or
     * wraps that TextView breaks every test that calls this.
     */
    private static String stateShown(MainActivity a) {
        return ((TextView) ((ViewGroup) a.findViewById(R.id.view_ble_dev_state)).getChildAt(0)).getText().toString();
    }

    @Test
    public void appStartsWithButtonsAndBluetoothState() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's Application must be the same object MyApp.getInstance returns, so the
        // Bluetooth client checked next is the one the activity uses.
        assertSame(a.getApplication(), MyApp.getInstance());
        assertNotNull(MyApp.getInstance().getBluetoothClient());
        for (int id : new int[]{R.id.btn_start, R.id.btn_stop, R.id.btn_check, R.id.view_ble_dev_state}) {
            assertTrue(a.findViewById(id).isShown());
        }
        // With no device linked yet, the state view starts at "Searching…".
        assertEquals("Searching…", stateShown(a));
    }

    @Test
    public void connectedShowsLiveControlsAndDeviceDialogOtherStatesHideThem() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View live = a.findViewById(R.id.btn_live), tips = a.findViewById(R.id.ll_tips_content);
        BleLinkTest.login(MAC);
        assertEquals(View.VISIBLE, live.getVisibility());
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LiveAppDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connected", stateShown(a));
        BleLinkTest.reply(MAC, 0x34);
        // INVISIBLE rather than GONE is asserted, so hiding the controls with GONE would fail
        // here.
        assertEquals(View.INVISIBLE, live.getVisibility());
        assertEquals(View.INVISIBLE, tips.getVisibility());
        assertEquals("Error", stateShown(a));
    }

    @Test
    public void resumeAsksForBluetoothGpsAndLocationPermissionOnlyWhenMissing() {
        LocationManager lm = (LocationManager) MyApp.getInstance().getSystemService(MyApp.LOCATION_SERVICE);
        // Both are switched off before setup, so the first resume finds Bluetooth and GPS missing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity s = shadowOf(c.get());
        Set<String> asked = new HashSet<>();
        // Drains every intent the activity started, into a set, so the order of the three prompts
        // does not matter.
        for (Intent i; (i = s.getNextStartedActivity()) != null; ) asked.add(i.getAction());
        assertEquals(new HashSet<>(Arrays.asList(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, PackageManager.ACTION_REQUEST_PERMISSIONS)), asked);
        ShadowActivity.PermissionsRequest p = s.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(p.requestedPermissions));
        // The user declines each prompt: the resume after them asks nothing again.
        c.pause().resume();
        assertNull(s.getNextStartedActivity());
        // A new permission request would replace the last one, so the same object shows that no
        // request was made.
        assertSame(p, s.getLastRequestedPermission());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only the coarse permission is granted, yet the next resume must ask for nothing.
        shadowOf(MyApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        c.pause().resume();
        assertNull(s.getNextStartedActivity());
        assertSame(p, s.getLastRequestedPermission());
    }
}
