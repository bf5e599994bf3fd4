/*
 * Base for dialogs that slide up from the bottom. The constructor applies the BottomPopDialog
 * style and then calls init. init inflates the subclass layout and sizes the window to the full
 * screen width and a subclass-chosen fraction of the display height. Because init runs inside the
 * constructor, getLayoutId and getHeightRatio are called before any subclass field initializer
 * runs, so they must not depend on subclass state.
 */
package com.fenvara.live360.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvara.intellitrack.R;

public abstract class BasePopDialog extends Dialog {

    public BasePopDialog(Context context) {
        super(context, R.style.BottomPopDialog);
        init();
    }

    /**
     *
     * @return 布局文件ID
     */
    protected abstract int getLayoutId();

    protected abstract float getHeightRatio();

    /**
     * 获取屏幕高度
     * @return 屏幕高度
     */
    protected int getDisplayHeight() {
        WindowManager manager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        // Returns -1 when no window manager is available.
        if (manager == null) return -1;
        Point point = new Point();
        manager.getDefaultDisplay().getSize(point);
        return point.y;
    }

    protected void init() {
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setContentView(view);

        /**
         * 获取Window对象，这里设置Dialog底部显示
         */
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);

        /**
         * 获取对话框当前的参数值
         */
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;

        params.width = getContext().getResources().getDisplayMetrics().widthPixels;

        view.measure(0, 0);
        // The height is the display height times the ratio, truncated: a 2000 px display with
        // ratio 0.6 gives 1200 px.
        params.height =  (int)(getDisplayHeight() * getHeightRatio());

        params.alpha = 9f;//设置对话框的透明度，1.0为完全不透明
        window.setAttributes(params);
    }
}
