/*
 * Keeps a battery view supplied by the subclass in step with the application's shared battery
 * LiveData. initData subscribes, and each non-null value pushes its level to that view.
 */
package com.fenvara.live360;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.fenvara.live360.events.TurnProvider;
import com.fenvara.module.widget.BleDevStateView;

public abstract class BatteryActivity extends HandleFaceActivity {
    protected abstract BleDevStateView getBatteryView();

    @Override
    protected void initData() {
        super.initData();
        MyApp app = MyApp.getInstance();
        LiveData<TurnProvider> data = app.getBatteryLiveData();
        // Passing this activity as the lifecycle owner means values arrive only while it is
        // active, and the observer is removed when it is destroyed.
        data.observe(this, new Observer<TurnProvider>() {
            @Override
            public void onChanged(TurnProvider result) {
                if (result != null) {
                    updateBattery(result.getBattery());
                }
            }
        });
    }

    private void updateBattery(int battery) {
        // battery在0-100
        BleDevStateView batteryView = getBatteryView();
        // A null view from the subclass turns the update into a no-op, and nothing is kept for
        // later.
        if (batteryView != null) {
            batteryView.setBatteryLevel(battery);
        }

    }
}
