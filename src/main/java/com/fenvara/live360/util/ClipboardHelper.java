package com.fenvara.live360.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.fenvara.live360.MyApp;

public class ClipboardHelper {
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
