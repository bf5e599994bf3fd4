/*
 * Exercises LiveAppDialog, which MainActivity shows when the app's connection state becomes
 * CONNECTED. Apps are installed only in Robolectric's package manager through register, and the
 * default locale picks between the overseas list and the China list. Rows are read from the
 * dialog's RecyclerView after a forced layout, each as name, subtext and button text. Tapping a
 * row opens a store page when the app is missing, or asks for screen capture and then launches the
 * app. Other tests cover the light sliders, the camera switch and the rule that only one dialog
 * shows at a time.
 */
package com.fenvara.live360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.widget.LiveAppDialog;
import com.fenvara.module.widget.BleDevStateView.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveAppDialogTest {
    /**
     * Package name of the first overseas row, installed in one test to check that it gets
     * launched.
     */
    private static final String LINE = "jp.naver.line.android";
    /**
     * Built once by connect and reused by every later connect in the same test.
     */
    private MainActivity main;

    @Test
    public void listsSystemCameraThenOverseasAppsThenCustomEntry() {
        // The flag makes the registered camera a system app, so it leads the list with register's
        // label "Cam".
        register("sys.cam", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // The overseas list puts the system camera first, then nine live apps, then the entry for
        // picking any other app.
        assertEquals(Arrays.asList("Cam:System camera:Open", live("LINE"), live("WeChat"), live("Likee"),
                live("TikTok"), live("Facebook"), live("Instagram"), live("YouTube"), live("Snapchat"), live("Twitter"),
                "Other app:Pick any camera or live app on this phone:Choose"), texts(connect()));
    }

    @Test
    public void chinaEditionListsChinaAppsAndSkipsNonSystemCamera() {
        // A camera without the system flag gets no row, so under the China locale the list opens
        // straight with the live and beauty camera apps.
        register("user.cam", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            String beauty = ":Beauty camera:Open";
            assertEquals(Arrays.asList(live("WeChat"), live("Douyin"), live("Weishi"), live("Taobao Live"),
                    "Wuta Camera" + beauty, "Faceu" + beauty, "SNOW" + beauty, live("Kuaishou"), live("LINE"),
                    "Qingyan Camera" + beauty, "Other app:Pick any camera or live app on this phone:Choose"), texts(connect()));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(old);
        }
    }

    @Test
    public void missingAppToastsClosesDialogAndOpensItsLink() {
        LiveAppDialog dialog = connect();
        // Row 0's app is not installed here, so tapping it toasts the app name, closes the dialog
        // and opens its store page.
        tap(dialog, 0);
        assertEquals(main.getString(R.string.please_down_app, "LINE"), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android", view.getDataString());

        LiveAppDialog again = connect();
        // With no system camera registered, row 9 is the pick-any-app entry; tapping it closes the
        // dialog and starts nothing.
        tap(again, 9);
        assertFalse(again.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void installedAppLaunchesOnceCaptureIsGrantedOrRunning() {
        register(LINE, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        LiveAppDialog dialog = connect();
        // Once the app is installed, tapping its row closes the dialog and first asks for screen
        // capture.
        tap(dialog, 0);
        assertFalse(dialog.isShowing());
        ShadowActivity shadow = shadowOf(main);
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        // Clearing keeps the capture request from being read back as a launch.
        shadow.clearNextStartedActivities();

        // A refused capture toasts and launches nothing, and the app stays pending, since the
        // later grant of the same request launches it.
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // Granting launches the picked app without sending this task to the back.
        shadow.receiveResult(ask, Activity.RESULT_OK, grant());
        assertEquals(LINE, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertFalse(shadow.isTaskMovedToBack());

        // A later capture from the start button launches no app picked before.
        main.findViewById(R.id.btn_stop).performClick();
        main.findViewById(R.id.btn_start).performClick();
        ask = shadow.getNextStartedActivityForResult().intent;
        shadow.clearNextStartedActivities();
        shadow.receiveResult(ask, Activity.RESULT_OK, grant());
        assertNull(shadow.getNextStartedActivity());

        // While capture is running, tapping the row launches the app at once, moves this task to
        // the back and starts nothing else.
        tap(connect(), 0);
        assertEquals(LINE, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(shadow.isTaskMovedToBack());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void slidersAndSwitchReportAndOnlyOneDialogShows() {
        LiveAppDialog dialog = connect();
        List<String> seen = new ArrayList<>();
        dialog.setListener(new LiveAppDialog.LiveAppListener() {
            @Override public void onStartCameraClicked(LiveAppDialog d) { }
            @Override public void onCameraSwitchClicked(LiveAppDialog d) { seen.add("switch " + (d == dialog)); }
            @Override public void onBlackLightChanged(int p, boolean user) { seen.add("black " + p + " " + user); }
            @Override public void onYellowLightChanged(int p, boolean user) { seen.add("yellow " + p + " " + user); }
            @Override public void onItemLiveClicked(LiveAppDialog.AppItem item) { }
        });
        ViewGroup panel = dialog.getLightControlPanel();
        List<SeekBar> bars = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof SeekBar) bars.add((SeekBar) panel.getChildAt(i));
        }
        // A key press counts as a user change and moves the first bar to 5, while setProgress from
        // code reports user as false.
        bars.get(0).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bars.get(1).setProgress(30);
        dialog.getCameraSwitchView().performClick();
        assertEquals(Arrays.asList("black 5 true", "yellow 30 false", "switch true"), seen);
        assertTrue(dialog.isShowing());

        // Connecting while the dialog shows returns the same dialog rather than a second one.
        assertSame(dialog, connect());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((View) dialog.getCameraSwitchView().getParent()).performClick();
        assertFalse(dialog.isShowing());
        LiveAppDialog next = connect();
        assertNotSame(dialog, next);
        assertTrue(next.isShowing());
    }

    /**
     * Expected text of a live app row.
     */
    private static String live(String name) {
        return name + ":Live streaming and video:Go live";
    }

    private static ShadowPackageManager spm() {
        return shadowOf(MyApp.getInstance().getPackageManager());
    }

    /**
     * Registers an activity named pkg + ".Main", labelled "Cam", with one intent filter. The
     * returned PackageInfo is the package manager's own, so changing its flags changes the
     * installed app.
     */
    static android.content.pm.PackageInfo register(String pkg, String action, String category) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        spm().addActivityIfNotPresent(c).applicationInfo.nonLocalizedLabel = "Cam";
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        spm().addIntentFilterForActivity(c, filter);
        return spm().getInternalMutablePackageInfo(pkg);
    }

    /**
     * Clearing started activities first means later asserts see only what follows. Setting
     * CONNECTED makes MainActivity show the dialog, which is then the latest dialog.
     */
    private LiveAppDialog connect() {
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        ((MutableLiveData<ConnectionState>) MyApp.getInstance().getConnectionState()).setValue(ConnectionState.CONNECTED);
        return (LiveAppDialog) ShadowDialog.getLatestDialog();
    }

    private static List<View> rows(LiveAppDialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.rv_list_app);
        // A RecyclerView that was never laid out has no child rows, so it is measured and laid out
        // at 1000 by 20000 pixels, tall enough to bind every row at once.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> texts(LiveAppDialog dialog) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(dialog)) {
            // Every row must have an icon before its three texts are joined as
            // name:subtext:button.
            assertNotNull(((ImageView) row.findViewById(R.id.iv_app_icon)).getDrawable());
            texts.add(text(row, R.id.tv_app_name) + ":" + text(row, R.id.tv_subtext) + ":" + text(row, R.id.btn_live));
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(LiveAppDialog dialog, int row) {
        // Clicks the row's button, the same view whose text is read as the third part.
        rows(dialog).get(row).findViewById(R.id.btn_live).performClick();
    }

    /** The result the system hands back when capture is granted: a projection binder. */
    private static Intent grant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? binder : m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The binder goes into the extras under the projection key the activity reads.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
