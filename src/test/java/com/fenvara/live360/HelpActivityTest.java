/*
 * Exercises HelpActivity, which picks the steps for keeping the app running from the phone's brand
 * and maker and offers toolbar actions. Build.BRAND and Build.MANUFACTURER are rewritten by
 * reflection before the screen starts or before a pause and resume, because the choice is made on
 * resume and a manual pick is undone then. The menu actions open a phone info dialog that copies
 * to the clipboard, open this app's settings, and ask to skip battery optimization. A fourth
 * action checks for updates against a local ReleaseServer on port 8360, whose answer arrives as a
 * toast from OkHttp's thread.
 */
package com.fenvara.live360;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.fenvara.intellitrack.R;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.release.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    /**
     * Build fields are set before setup because the brand is read as the screen resumes; the idle
     * lets posted work settle before checks.
     */
    private void start(String brand, String maker) {
        phone(brand, maker);
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Rewrites the static Build fields, so the values hold for every later read in the same test
     * until set again.
     */
    private static void phone(String brand, String maker) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
    }

    /**
     * performIdentifierAction is true only when the toolbar menu holds and handles the id; the
     * idle runs anything the action posted.
     */
    private void menu(int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Checks both the spinner position and that the steps text equals the given string resource.
     */
    private void assertSteps(int position, int steps) {
        shadowOf(getMainLooper()).idle();
        assertEquals(position, ((AppCompatSpinner) activity.findViewById(R.id.acs_spinner)).getSelectedItemPosition());
        assertEquals(activity.getString(steps), ((TextView) activity.findViewById(R.id.tv_settings_way)).getText().toString());
    }

    @Test
    public void resumeSelectsPhoneBrandAndChoiceShowsItsSteps() {
        start("samsung", "samsung");
        assertSteps(2, R.string.phone_settings_way_samsung);
        ((AppCompatSpinner) activity.findViewById(R.id.acs_spinner)).setSelection(7);
        assertSteps(7, R.string.phone_settings_way_other_phones);
        controller.pause().resume();
        assertSteps(2, R.string.phone_settings_way_samsung);
    }

    @Test
    public void brandMatchesBrandOrMakerInAnyCaseWithAliases() {
        // Matching ignores case and knows aliases. An uppercase alias brand lands on position 1,
        // another alias on 0, and a known maker with an unknown brand on 6. A brand in no list
        // falls to 7, the other-phones steps.
        start("HONOR", "unknown");
        assertSteps(1, R.string.phone_settings_way_huawei);
        phone("Redmi", "unknown");
        controller.pause().resume();
        assertSteps(0, R.string.phone_settings_way_xiaomi);
        phone("unknown", "Smartisan");
        controller.pause().resume();
        assertSteps(6, R.string.phone_settings_way_smartisan);
        phone("google", "Google");
        controller.pause().resume();
        assertSteps(7, R.string.phone_settings_way_other_phones);
    }

    @Test
    public void toolbarIsActionBarWhoseUpArrowGoesBack() {
        start("google", "Google");
        Toolbar bar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.help), bar.getTitle().toString());
        // The up arrow needs DISPLAY_HOME_AS_UP set and a navigation icon present.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(bar.getNavigationIcon());
        // The navigation button is an ImageButton child of the toolbar, so clicking each such
        // child reaches it.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneInfoShowsAndCopiesAlignedLines() {
        start("samsung", "samsung");
        // MODEL is set after start and still shows, so the dialog reads Build when it opens.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G990");
        menu(R.id.action_phone_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("samsung SM-G990", ((TextView) dialog.findViewById(R.id.item_0)).getText().toString());
        assertEquals(Build.VERSION.RELEASE, ((TextView) dialog.findViewById(R.id.item_1)).getText().toString());
        assertEquals("1.0.1", ((TextView) dialog.findViewById(R.id.item_2)).getText().toString());
        // Clicking the content copies all three rows with labels padded to 17 characters so the
        // values line up. For example, "Phone Brand:" gets five spaces and "Android Version:" gets
        // one.
        dialog.findViewById(R.id.ll_dialog_content).performClick();
        shadowOf(getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Phone Brand:     samsung SM-G990\nAndroid Version: " + Build.VERSION.RELEASE
                        + "\nApp Version:     1.0.1",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appDetailsOpensThisAppsSettings() {
        start("google", "Google");
        menu(R.id.action_app_details);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent's data is a package: URI naming this app's id.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.fenvara.intellitrack", intent.getDataString());
    }

    @Test
    public void ignoreBatteryOptimizationAsksOnlyWhenNotIgnored() {
        start("google", "Google");
        menu(R.id.action_ignore_battery_optimizations);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.fenvara.intellitrack", intent.getDataString());
        // Once the power manager reports the app as ignored, the same action starts nothing and
        // only toasts.
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.fenvara.intellitrack", true);
        menu(R.id.action_ignore_battery_optimizations);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.activated_ignore_battery_optimizations), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the menu item and waits for the toast its callback posts from OkHttp's thread. */
    private String toastAfterMenu(int id) throws InterruptedException {
        // The toast count before the click tells a new toast from an old one. The loop waits up to
        // 500 rounds of 10 ms, idling the main looper so the posted toast runs, and returns the
        // latest toast even if none came.
        int before = ShadowToast.shownToastCount();
        menu(id);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == before; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Posts a JSON release with the given version to the server's releases path; a 201 reply means
     * it was stored.
     */
    private static void publish(String version) throws Exception {
        String json = "{\"version\":\"" + version + "\",\"url\":\"http://127.0.0.1/a.apk\"}";
        assertEquals(201, new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:8360/releases")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().code());
    }

    @Test
    public void checkForUpdatesShowsWhatItFound() throws Exception {
        start("google", "Google");
        String failed = activity.getString(R.string.check_for_updates_failed);
        // With no server listening, the check fails and toasts the failure text.
        assertEquals(failed, toastAfterMenu(R.id.action_check_for_updates));
        ReleaseServer server = new ReleaseServer(8360);
        server.start();
        try {
            // A running server with nothing published still gives the failure text.
            assertEquals(failed, toastAfterMenu(R.id.action_check_for_updates));
            publish("1.0.1");
            // A release equal to the app's version 1.0.1 counts as up to date, while 1.1.0 is
            // announced by number.
            assertEquals(activity.getString(R.string.app_is_up_to_date), toastAfterMenu(R.id.action_check_for_updates));
            publish("1.1.0");
            assertEquals("Version 1.1.0 is available", toastAfterMenu(R.id.action_check_for_updates));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
