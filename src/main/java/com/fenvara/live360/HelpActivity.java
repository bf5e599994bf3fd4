/*
 * Help screen that shows phone-brand-specific settings instructions in a spinner, preselecting the
 * detected brand on each resume. The toolbar menu checks for updates, opens the app's system
 * settings, shows a device info dialog whose content can be copied to the clipboard, or asks the
 * system to exempt the app from battery optimization. The app version is a literal used in three
 * places and compared with the version from the release request.
 */
package com.fenvara.live360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import app.common.callback.ResultCallback;
import app.livecamera.usage.PhoneBrandChecker;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.base.BaseActivity;
import com.fenvara.live360.util.AppSettingsOpener;
import com.fenvara.live360.util.ClipboardHelper;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity {

    /**
     * Indexed by spinner position: 0 to 6 are the named brands in the order onResume uses, and 7
     * is for any other phone. The spinner entries must follow this same order.
     */
    private static final int[] settingsWayResIds = new int[]{
            R.string.phone_settings_way_xiaomi,
            R.string.phone_settings_way_huawei,
            R.string.phone_settings_way_samsung,
            R.string.phone_settings_way_meizu,
            R.string.phone_settings_way_oppo,
            R.string.phone_settings_way_vivo,
            R.string.phone_settings_way_smartisan,
            R.string.phone_settings_way_other_phones
    };

    private Toolbar toolbar;
    private AppCompatSpinner phoneSpinner;
    private TextView settingsWayText;

    //region menu

    private void checkForUpdates() {
        MyApp.getInstance().getJsonRequest().getLatestRelease(new ResultCallback<Object, Exception>() {
            @Override
            public void onSuccess(Object result) {
                // The result is treated as a JSONObject. Any version other than exactly the
                // literal, whether newer or older, is announced as a new version.
                String version = ((JSONObject) result).optString("version");
                // Compared with the app version that the phone info dialog shows.
                postLongToast("1.0.1".equals(version) ? getString(R.string.app_is_up_to_date)
                        : getString(R.string.new_version_available, version));
            }

            @Override
            public void onError(Exception error) {
                postLongToast(getString(R.string.check_for_updates_failed));
            }
        });

    }

    private void requestIgnoreBatteryOptimization(Activity activity) {
        // The ignore-optimizations request exists from API 23 (Android 6.0); older phones only get
        // a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The request names this app through a package: URI. If the app is already exempt,
                // a toast says so instead of opening settings.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivity(intent);
            } else {
                postLongToast(getResources().getString(R.string.activated_ignore_battery_optimizations));
            }
        } else {
            postLongToast(getResources().getString(R.string.the_phone_does_not_support_this_feature));
        }
    }

    private void showPhoneInfoDialog(String phoneInfo) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(phoneInfo)
                .setView(R.layout.dialog_app_info)
                .create();

        // Views supplied through setView exist only once the dialog is shown, so they are looked
        // up in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View layout = dialog.findViewById(R.id.ll_dialog_content);
                TextView phoneBrand = dialog.findViewById(R.id.item_0);
                TextView androidVersion = dialog.findViewById(R.id.item_1);
                TextView appVersion = dialog.findViewById(R.id.item_2);

                phoneBrand.setText(Build.BRAND + " " + Build.MODEL);
                androidVersion.setText(Build.VERSION.RELEASE);
                // The same version literal appears again in the clipboard text below and in
                // checkForUpdates, so keep them in step.
                appVersion.setText("1.0.1");

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postShortToast(getResources().getString(R.string.copied_to_clipboard));

                        // Each label is left-aligned in a 17-character field, so the values line
                        // up across the three lines. For example, "App Version:" has 12 characters
                        // and gets 5 spaces.
                        String appInfo = String.format("%-17s%s %s\n%-17s%s\n%-17s%s",
                                "Phone Brand:", Build.BRAND, Build.MODEL,
                                "Android Version:", Build.VERSION.RELEASE,
                                "App Version:", "1.0.1");
                        ClipboardHelper.copyToClipboard(appInfo);
                    }
                });
            }
        });
        dialog.show();
    }

    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void initViews() {
        toolbar = findViewById(R.id.toolbar);
        phoneSpinner = findViewById(R.id.acs_spinner);
        settingsWayText = findViewById(R.id.tv_settings_way);

        toolbar.setTitle(R.string.help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        phoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is used directly as an array index, so the spinner must offer no
                // more than eight entries.
                settingsWayText.setText(settingsWayResIds[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when the layout contains the toolbar; otherwise the default
        // handling applies.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            getMenuInflater().inflate(R.menu.menu_help, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_check_for_updates) {

            checkForUpdates();
            return true;

        } else if (id == R.id.action_app_details) {

            AppSettingsOpener.open(getActivity());
            return true;

        } else if (id == R.id.action_phone_info) {

            String title = getResources().getString(R.string.phone_info);
            showPhoneInfoDialog(title);

            return true;

        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_ignore_battery_optimizations) {
            requestIgnoreBatteryOptimization(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a manual choice is reset to the detected brand. The selection
        // listener then shows that brand's instructions.
        if (PhoneBrandChecker.isXiaomi()) {
            phoneSpinner.setSelection(0);
        } else if (PhoneBrandChecker.isHuawei()) {
            phoneSpinner.setSelection(1);
        } else if (PhoneBrandChecker.isSamsung()) {
            phoneSpinner.setSelection(2);
        } else if (PhoneBrandChecker.isMeizu()) {
            phoneSpinner.setSelection(3);
        } else if (PhoneBrandChecker.isOppo()) {
            phoneSpinner.setSelection(4);
        } else if (PhoneBrandChecker.isVivo()) {
            phoneSpinner.setSelection(5);
        } else if (PhoneBrandChecker.isSmartisan()) {
            phoneSpinner.setSelection(6);
        } else {
            //Other
            phoneSpinner.setSelection(7);
        }
    }
}
