/*
 * Builds a full-height bottom dialog that combines light controls, a camera switch, a start-camera
 * button and a scrolling list of apps the user can go live with. init first lets BasePopDialog
 * inflate and size the layout, then wires every control to one LiveAppListener and fills the list.
 * The list holds the system camera entry if one resolves, then edition-specific entries chosen by
 * FeatureGate, then a custom entry last. All user actions go to the listener, except taps on the
 * camera switch's container, which cancel the dialog. show turns off window dimming.
 */
package com.fenvara.live360.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.util.ChinaAppPackages;
import com.fenvara.live360.util.FeatureGate;
import com.fenvara.live360.util.OverseasAppPackages;
import com.fenvara.live360.util.SeekBarListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class LiveAppDialog extends BasePopDialog {

    /**
     * Construction runs init through BasePopDialog, so the whole view tree and the list are built
     * here.
     */
    public LiveAppDialog(Context context) {
        super(context);
    }

    @Override
    protected float getHeightRatio() {
        // A ratio of 1 makes the window as tall as the display; for example, a 2000 px display
        // gives a 2000 px window.
        return 1f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_list_live_app;
    }

    /**
     * Converts dp to pixels using the system display density, not the context's, and rounds half
     * up. For example, 18 dp at density 2.75 gives 49.5 + 0.5 = 50.0, so 50 px; 12 dp at density
     * 1.5 gives 18.5, which truncates to 18.
     */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(dp * displayMetrics.density + 0.5f);
    }

    @Override
    protected void init() {
        // Must run first, because the findViewById calls below only find views after the base
        // class has set the content view.
        super.init();

        // These four IDs must exist in view_list_live_app; a missing one leaves its variable null,
        // and the listener setup below then fails.
        RecyclerView recyclerView = findViewById(R.id.rv_list_app);
        Button startCameraBtn = findViewById(R.id.btn_start_camera);
        LightControlPanel lightControlPanel = findViewById(R.id.lcp_light_panel);
        CameraSwitchView cameraSwitchView = findViewById(R.id.csv_camera_switch);

        // Both seek bars forward every progress change, including programmatic ones; fromUser lets
        // the listener tell them apart.
        lightControlPanel.setBlackSeekBarChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onBlackLightChanged(progress, fromUser);
                }
            }
        });

        lightControlPanel.setYellowSeekBarChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onYellowLightChanged(progress, fromUser);
                }
            }
        });

        ((View)cameraSwitchView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the switch's parent container, outside the switch itself, cancel the
                // dialog; unlike dismiss, cancel also fires any cancel listener.
                cancel();
            }
        });

        cameraSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the dialog itself so the listener can dismiss it or reach
                // getCameraSwitchView.
                if (listener != null) {
                    listener.onCameraSwitchClicked(LiveAppDialog.this);
                }
            }
        });

        startCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Like the switch, this only notifies; starting the camera is left to the
                    // listener.
                    listener.onStartCameraClicked(LiveAppDialog.this);
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The anonymous subclass supplies an 18 dp inset, converted to pixels through dpToPx.
        InsetDividerItemDecoration divider = new InsetDividerItemDecoration(getContext(), RecyclerView.VERTICAL) {
            @Override
            protected int getInset() {
                return dpToPx(18f);
            }
        };

        Drawable drawable = getContext().getDrawable(R.drawable.divider_list_live_app);
        // The list's own divider drawable is set only when the resource resolves.
        if (drawable != null) {
            divider.setDrawable(drawable);
        }

        recyclerView.addItemDecoration(divider);

        // The order of insertion is the display order: camera first, then the edition-specific
        // blocks, then the custom entry last.
        List<AppItem> appList = new ArrayList<>();

        Resources res = getContext().getResources();

        AppItem camera = createCameraItem(getContext());
        // createCameraItem returns null when no system camera handles image capture; the list then
        // starts with the next entry.
        if(camera != null) {
            appList.add(camera);
        }

        // China edition: four live-streaming entries, then three beauty-camera entries that carry
        // their own subtext and button text, then one more plain entry.
        if (FeatureGate.isChinaEdition()) {
            // CN
            appList.add(
                    new AppItem(
                            res.getDrawable(R.drawable.app_icon_wechat, null),
                            res.getString(R.string.app_name_wechat),
                            ChinaAppPackages.wechatPackage,
                            "https://weixin.qq.com/"
                    )
            );
            appList.add(
                    new AppItem(
                            res.getDrawable(R.drawable.app_icon_douyin, null),
                            res.getString(R.string.app_name_douyin),
                            ChinaAppPackages.douyinPackage,
                            "https://www.douyin.com/"
                    )
            );
            appList.add(
                    new AppItem(
                            res.getDrawable(R.drawable.app_icon_weishi, null),
                            res.getString(R.string.app_name_weishi),
                            ChinaAppPackages.weishiPackage,
                            "https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.weishi"
                    )
            );
            appList.add(
                    new AppItem(
                            res.getDrawable(R.drawable.app_icon_taobaolive, null),
                            res.getString(R.string.app_name_taobaolive),
                            ChinaAppPackages.taobaoLivePackage,
                            "https://sj.qq.com/myapp/detail.htm?apkName=com.taobao.live"
                    )
            );

            // beauty cameras

            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_wuta, null),
                    res.getString(R.string.app_name_wuta),
                    ChinaAppPackages.wutaPackage,
                    "https://sj.qq.com/myapp/detail.htm?apkName=com.benqu.wuta",
                    res.getString(R.string.app_list_beauty_camera_subtext),
                    res.getString(R.string.app_list_beauty_camera_btntext)
                )
            );

            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_faceu, null),
                    res.getString(R.string.app_name_faceu),
                    ChinaAppPackages.faceuPackage,
                    "https://android.myapp.com/myapp/detail.htm?apkName=com.lemon.faceu&ADTAG=mobile",
                    res.getString(R.string.app_list_beauty_camera_subtext),
                    res.getString(R.string.app_list_beauty_camera_btntext)
                )
            );

            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_snowcamera, null),
                    res.getString(R.string.app_name_snowcamera),
                    ChinaAppPackages.snowCameraPackage,
                    "https://android.myapp.com/myapp/detail.htm?apkName=com.campmobile.snowcamera&ADTAG=mobile",
                    res.getString(R.string.app_list_beauty_camera_subtext),
                    res.getString(R.string.app_list_beauty_camera_btntext)
                )
            );

            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_kuaishou, null),
                    res.getString(R.string.app_name_kuaishou),
                    ChinaAppPackages.gifmakerPackage,
                    "https://www.kuaishou.com/"
                )
            );
        }

        // Added outside both edition checks, so this entry appears in every edition. In the China
        // edition it follows the China block; otherwise it comes right after the camera entry.
        appList.add(
                new AppItem(
                        res.getDrawable(R.drawable.app_icon_line, null),
                        res.getString(R.string.app_name_line),
                        "jp.naver.line.android",
                        "https://play.google.com/store/apps/details?id=jp.naver.line.android"
                )
        );

        // Second edition split: the China edition gets one more beauty-camera entry, while other
        // editions get eight plain entries with store or web fallback URLs.
        if (FeatureGate.isChinaEdition()) {

            appList.add(
                new AppItem(
                        res.getDrawable(R.drawable.app_icon_qingyanxiangji, null),
                        res.getString(R.string.app_name_qingyanxiangji),
                        ChinaAppPackages.gorgeousPackage,
                        "https://m.ulikecam.com/",
                        res.getString(R.string.app_list_beauty_camera_subtext),
                        res.getString(R.string.app_list_beauty_camera_btntext)
                )
            );
        } else {
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_wechat, null),
                    res.getString(R.string.app_name_wechat),
                    ChinaAppPackages.wechatPackage,
                    "https://www.wechat.com/"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_likee, null),
                    res.getString(R.string.app_name_likee),
                    OverseasAppPackages.videoLikePackage,
                    "https://play.google.com/store/apps/details?id=video.like"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_tiktok, null),
                    res.getString(R.string.app_name_tiktok),
                    OverseasAppPackages.musicallyPackage,
                    "https://www.tiktok.com/en/"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_facebook, null),
                    res.getString(R.string.app_name_facebook),
                    OverseasAppPackages.facebookPackage,
                    "https://play.google.com/store/apps/details?id=com.facebook.katana&hl=en"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_instagram, null),
                    res.getString(R.string.app_name_instagram),
                    OverseasAppPackages.instagramPackage,
                    "https://play.google.com/store/apps/details?id=com.instagram.android&hl=en"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_youtube, null),
                    res.getString(R.string.app_name_youtube),
                    OverseasAppPackages.youtubePackage,
                    "https://play.google.com/store/apps/details?id=com.google.android.youtube&hl=en"
                )
            );
            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_snapchat, null),
                    res.getString(R.string.app_name_snapchat),
                    OverseasAppPackages.snapchatPackage,
                    "https://play.google.com/store/apps/details?id=com.snapchat.android&hl=en_US"
                )
            );

            appList.add(
                new AppItem(
                    res.getDrawable(R.drawable.app_icon_twitter, null),
                    res.getString(R.string.app_name_twitter),
                    OverseasAppPackages.twitterPackage,
                    "https://play.google.com/store/apps/details?id=com.twitter.android"
                )
            );
        }

        // The custom entry always ends the list, whatever the edition.
        appList.add(
            createCustomItem(getContext())
        );

        // The adapter keeps appList by reference; nothing changes the list after this point.
        AppListAdapter adapter = new AppListAdapter(appList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Looks the view up on each call; it is the same view wired in init, so callers can update its
     * state.
     */
    public CameraSwitchView getCameraSwitchView() {
        return findViewById(R.id.csv_camera_switch);
    }

    public LightControlPanel getLightControlPanel() {
        return findViewById(R.id.lcp_light_panel);
    }

    /**
     * The custom entry has an empty package name and an empty URL, so only its TYPE_CUSTOM type
     * distinguishes it.
     */
    private static AppItem createCustomItem(Context ctx) {
        Resources res = ctx.getResources();

        return new AppItem (
            res.getDrawable(R.drawable.app_icon_custom, null),
            res.getString(R.string.app_list_custom_app_name),
            "",
            "",
            AppItem.TYPE_CUSTOM,
            res.getString(R.string.app_list_custom_subtext),
            res.getString(R.string.app_list_custom_btntext));
    }

    /**
     * Asks the package manager which activity would handle an image-capture intent and turns it
     * into a TYPE_CAMERA entry, labelled and given an icon from that activity's app. Returns null
     * when nothing resolves.
     */
    private static AppItem createCameraItem(Context ctx) {
        Resources res = ctx.getResources();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo resolveInfo;

        // From Android N on, MATCH_SYSTEM_ONLY limits the match to system-installed apps; older
        // versions pass no flags and accept any app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resolveInfo = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_SYSTEM_ONLY);
        } else {
            resolveInfo = ctx.getPackageManager().resolveActivity(intent, 0);
        }
        if (resolveInfo != null) {
            // Logs the resolved package name, using the intent action as the tag.
            Log.i("ACTION_IMAGE_CAPTURE", resolveInfo.activityInfo.packageName);
            // The icon comes from the owning application, while the label comes from the resolved
            // activity.
            Drawable icon = resolveInfo.activityInfo.applicationInfo.loadIcon(ctx.getPackageManager());

            // Unlike the entries built in init, this one takes its package name from the resolved
            // activity at runtime rather than from a constant, and its URL is empty.
            return new AppItem (
                icon,
                resolveInfo.loadLabel(ctx.getPackageManager()).toString(),
                resolveInfo.activityInfo.packageName,
                "",
                AppItem.TYPE_CAMERA,
                res.getString(R.string.app_list_simple_camera_subtext),
                res.getString(R.string.app_list_simple_camera_btntext));
        }

        return null;
    }

    /**
     * Immutable description of one list row. type is 0 for ordinary entries and TYPE_CAMERA or
     * TYPE_CUSTOM otherwise; a null subtext or buttonText makes the adapter fall back to default
     * strings.
     */
    public static class AppItem {
        private final Drawable icon;
        private final String title;
        private final String packageName;
        private final String url;
        private final String subtext;
        private final String buttonText;
        private final int type;

        public static final int TYPE_CUSTOM = 4;
        public static final int TYPE_CAMERA = 2;

        public AppItem(Drawable icon, String title, String packageName, String url, int type, String subtext, String buttonText) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
            this.url = url;
            this.type = type;
            this.subtext = subtext;
            this.buttonText = buttonText;
        }

        /**
         * Ordinary entry (type 0) with its own subtext and button label, as used for the
         * beauty-camera rows.
         */
        public AppItem(Drawable icon, String title, String packageName, String url, String subtext, String buttonText) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
            this.url = url;
            this.type = 0;
            this.subtext = subtext;
            this.buttonText = buttonText;
        }

        /**
         * Ordinary entry with null subtext and null button text, so the row shows the default live
         * strings.
         */
        public AppItem(Drawable icon, String title, String packageName, String url) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
            this.url = url;
            this.type = 0;
            this.subtext = null;
            this.buttonText = null;
        }

        public String getUrl() {
            return url;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getSubtext() {
            return subtext;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Callbacks come from view listeners on the UI thread. Apart from the container tap that
     * cancels, the dialog never closes itself, so callers decide whether to dismiss it.
     */
    public interface LiveAppListener {
        void onStartCameraClicked(LiveAppDialog dialog);
        void onCameraSwitchClicked(LiveAppDialog dialog);
        void onBlackLightChanged(int progress, boolean isFromUser);
        void onYellowLightChanged(int progress, boolean isFromUser);
        /**
         * Receives the AppItem exactly as built in init, so its type, package name and URL are
         * available to the listener.
         */
        void onItemLiveClicked(AppItem item);
    }

    /**
     * Read when each event fires, so it can be set after construction; while it is null, all
     * events are dropped.
     */
    private LiveAppListener listener;

    public void setListener(LiveAppListener listener) {
        this.listener = listener;
    }

    /**
     * Binds AppItem rows to view_list_item_live_app, reaching the dialog's listener and dpToPx
     * through the outer instance.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

        /**
         * The constructor replaces this initializer with its argument, which is held by reference.
         */
        private List<AppItem> items = new ArrayList<>();

        public AppListAdapter(List<AppItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // The row count equals the entry list size; the list always has at least the custom
            // entry.
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            AppItem item = items.get(position);
            holder.nameView.setText(item.getTitle());
            holder.icon.setImageDrawable(item.getIcon());
            // Corner radius of 12 dp, for example 36 px at density 3.
            holder.icon.setRadius(dpToPx(12f));

            String subtext = item.getSubtext();
            String btntext = item.getButtonText();

            // Rows built without subtext show the now_live string instead.
            if(subtext == null) {
                Context ctx = LiveAppDialog.this.getContext();
                subtext = ctx.getString(R.string.now_live);
            }

            holder.subtextView.setText(subtext);
            // Likewise, a null button text falls back to the start_live string.
            if(btntext != null) {
                holder.liveButton.setText(btntext);
            } else {
                Context ctx = LiveAppDialog.this.getContext();
                String startLive = ctx.getString(R.string.start_live);

                holder.liveButton.setText(startLive);
            }

            // The click listener is replaced on every bind, so a recycled holder reports the item
            // now at this position, not the one it first showed.
            holder.liveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemLiveClicked(item);
                    }
                }
            });
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing parent
            // still applies its layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_live_app, parent, false);
            return new AppViewHolder(view);
        }

        private class AppViewHolder extends RecyclerView.ViewHolder {
            private RoundImageView icon;
            private TextView nameView;
            private TextView subtextView;
            private Button liveButton;
            /**
             * Looks up the four child views once per holder, so binding avoids repeated lookups.
             */
            public AppViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_app_icon);
                nameView = itemView.findViewById(R.id.tv_app_name);
                subtextView = itemView.findViewById(R.id.tv_subtext);
                liveButton = itemView.findViewById(R.id.btn_live);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show, zeroing the dim amount so the screen behind the dialog is not
        // darkened.
        getWindow().setDimAmount(0f);
    }
}
