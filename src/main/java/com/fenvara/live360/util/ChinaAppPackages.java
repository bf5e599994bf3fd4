package com.fenvara.live360.util;

public class ChinaAppPackages {
    public static final String wechatPackage = "com.tencent.mm";
    public static final String douyinPackage = "com.ss.android.ugc.aweme";
    public static final String weishiPackage = "com.tencent.weishi";
    public static final String taobaoLivePackage = "com.taobao.live";
    public static final String wutaPackage = "com.benqu.wuta";
    public static final String faceuPackage = "com.lemon.faceu";
    public static final String snowCameraPackage = "com.campmobile.snowcamera";
    public static final String gifmakerPackage = "com.smile.gifmaker";
    public static final String gorgeousPackage = "com.gorgeous.lite";
}
