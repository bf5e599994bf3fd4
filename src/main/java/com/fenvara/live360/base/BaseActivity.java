/*
 * Base for the app's activities: onCreate sets the subclass's layout, then calls initViews and
 * initData in that order, then starts the app-wide JSON request. Subclasses get ViewModels from
 * the application-wide store, toast helpers callable from any thread, and an observer registry
 * that is cleared in onDestroy.
 */
package com.fenvara.live360.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.common.callback.ResultCallback;
import app.livecamera.ViewModelFactory;
import app.livecamera.data.LiveDataObserverRegistry;

import com.fenvara.live360.MyApp;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean showLoading = true;
    protected LiveDataObserverRegistry observerRegistry = new LiveDataObserverRegistry();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void initData() {

    }

    private ViewModelFactory createViewModelFactory() {
        return ViewModelFactory.getInstance(getApplication());
    }

    /**
     * The store comes from MyApp rather than this activity, so every activity asking for the same
     * class gets the same instance, and that instance outlives this activity.
     */
    protected <T extends ViewModel> T createViewModel(Class<T> modelClass) {
        return new ViewModelProvider(MyApp.getInstance().getViewModelStore(), createViewModelFactory()).get(modelClass);
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * runOnUiThread lets background threads call this; on the UI thread the toast is shown at
     * once.
     */
    protected void postShortToast(String msg) {
        runOnUiThread(() -> showShortToast(msg));
    }

    private void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected void postLongToast(String msg) {
        runOnUiThread(() -> showLongToast(msg));
    }

    private void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews so the views it looks up exist.
        setContentView(getLayoutId());
        //初始化控件
        initViews();
        initData();
        // The callback body overrides nothing, so this activity takes no action on the request's
        // outcome.
        MyApp.getInstance().getJsonRequest().execute(new ResultCallback<Object, Exception>() {});
    }

    public LiveDataObserverRegistry getObserverRegistry() {
        return observerRegistry;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the observers that subclasses registered through getObserverRegistry().
        observerRegistry.clear();
    }

    protected boolean isShowLoading() {
        return showLoading;
    }
}
