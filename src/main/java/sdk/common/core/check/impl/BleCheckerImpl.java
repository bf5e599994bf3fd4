package sdk.common.core.check.impl;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import sdk.common.core.check.BleChecker;
import sdk.common.core.check.BleError;

public class BleCheckerImpl implements BleChecker {
    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final LocationManager locationManager;

    public BleCheckerImpl(Activity activity, BluetoothAdapter adapter, LocationManager locationManager) {
        this.activity = activity;
        this.adapter = adapter;
        this.locationManager = locationManager;
    }

    @Override
    public boolean isReady() {
        return getErrors().isEmpty();
    }

    @Override
    public List<BleError> getErrors() {
        List<BleError> errors = new ArrayList<>();
        if (adapter == null || !adapter.isEnabled()) {
            errors.add(BleError.ERROR_BLUETOOTH_DISABLE);
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            errors.add(BleError.ERROR_GPS_DISABLE);
        }
        // Either location permission is enough.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            errors.add(BleError.ERROR_NOT_LOCATION_PERMISSION);
        }
        return errors;
    }

    @Override
    public void requestEnableBluetooth() {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Override
    public void openGpsSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
