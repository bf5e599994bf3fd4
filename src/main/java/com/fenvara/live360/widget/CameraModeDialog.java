/*
 * Shows a full-width dialog with three image buttons, each reporting a camera facing choice
 * (front, back or automatic) to a single ModeListener. The constructor sets the content, removes
 * the window background and padding, looks up the three views and wires their clicks. The dialog
 * does not dismiss itself when a choice is made, so the listener receives the dialog as a
 * DialogInterface in order to close it.
 */
package com.fenvara.live360.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenvara.intellitrack.R;

import app.livecamera.CameraLiveController.FacingMode;

public class CameraModeDialog extends Dialog {
    private ImageView frontView;
    private ImageView rearView;
    private ImageView autoView;

    /**
     * Read at click time, so it may be set after construction; while it is null, clicks are
     * ignored.
     */
    private ModeListener listener;

    public CameraModeDialog(Context context) {
        super(context);
        initView();
    }

    private void findViews() {
        frontView = this.findViewById(R.id.iv_click_camera_front);
        rearView = this.findViewById(R.id.iv_click_camera_rear);
        autoView = this.findViewById(R.id.iv_click_camera_auto_recognition);
    }

    protected CameraModeDialog getSelf() {
        return this;
    }

    private void onFrontClicked(View v) {
        if(listener != null) {
            listener.onModeSelected(getSelf(), FacingMode.FRONT);
        }
    }

    private void onRearClicked(View v) {
        if(listener != null) {
            listener.onModeSelected(getSelf(), FacingMode.BACK);
        }
    }

    private void onAutoClicked(View v) {
        if(listener != null) {
            listener.onModeSelected(getSelf(), FacingMode.AUTO);
        }
    }

    /**
     *
     * @return 布局文件ID
     */
    protected int getLayoutId() {
        return R.layout.dialog_camera_mode;
    }

    /**
     * findViews must follow setContentView, because the view lookups return nothing before the
     * layout is attached.
     */
    protected void initView() {
        setContentView(getLayoutId());

        Window window = getWindow();
        // Removing the background drawable and the decor padding lets the MATCH_PARENT width reach
        // the screen edges.
        window.setBackgroundDrawable(null);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);

        findViews();

        frontView.setOnClickListener((v) -> {
            onFrontClicked(v);
        });

        rearView.setOnClickListener((v) -> {
            onRearClicked(v);
        });

        autoView.setOnClickListener((v) -> {
            onAutoClicked(v);
        });
    }

    public interface ModeListener {
        void onModeSelected(DialogInterface di, FacingMode mode);
    }

    public void setModeListener(ModeListener listener) {
        this.listener = listener;
    }
}
