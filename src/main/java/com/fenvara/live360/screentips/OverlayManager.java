/*
 * Shows a full-screen, non-interactive overlay window through the WindowManager. All state is
 * static and shared: createOverlay stores the WindowManager, layout params and inflated view, and
 * addOverlay and removeOverlay act on whatever was stored last. addOverlay creates the default
 * layout first if nothing exists yet. Every failure in adding or removing is swallowed silently.
 */
package com.fenvara.live360.screentips;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.fenvara.intellitrack.R;

public class OverlayManager {

    private static WindowManager windowManager;
    private static View overlayView;
    private static WindowManager.LayoutParams layoutParams;
    public OverlayManager(){

    }
    public static void removeOverlay(Context context) {
        try{
            // Removing a view that is not attached, or calling this before any create, throws
            // inside the try and is ignored.
            windowManager.removeView(overlayView);
        }catch(Exception e){
        }
    }
    public static void createDefaultOverlay(Context context){
        createOverlay(context,R.layout.window_overlay);
    }

    public static void createOverlay(Context context,int layoutId){
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        int windowType;

        // API 26 and above use TYPE_APPLICATION_OVERLAY, API 25 uses TYPE_PHONE, and API 24 and
        // below use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The window is anchored top-left and matches its parent in both dimensions, so it covers
        // the whole screen.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // Inflating with a null root ignores the root view's own layout params; the window is
        // sized only by layoutParams.
        overlayView = LayoutInflater.from(context).inflate(layoutId,null);
    }
    public static void addOverlay(Context context){
        // The null check only covers the first call; a later createOverlay replaces the stored
        // view, and the previously added view stays attached.
        if (windowManager==null){
            createDefaultOverlay(context);
        }
        try{
            // A second add of the same view, or a denied overlay permission, throws and is
            // silently ignored.
            windowManager.addView(overlayView,layoutParams);
        }catch (Exception e){
        }
    }
}
