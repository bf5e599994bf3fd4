package com.fenvara.live360.util;

public class OverseasAppPackages {
    public static final String videoLikePackage = "video.like";
    public static final String musicallyPackage = "com.zhiliaoapp.musically";
    public static final String facebookPackage = "com.facebook.katana";
    public static final String instagramPackage = "com.instagram.android";
    public static final String youtubePackage = "com.google.android.youtube";
    public static final String snapchatPackage = "com.snapchat.android";
    public static final String twitterPackage = "com.twitter.android";
}
