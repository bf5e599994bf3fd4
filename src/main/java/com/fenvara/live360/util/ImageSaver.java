package com.fenvara.live360.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageSaver {
    /**
     * Writes the bitmap as a JPEG into the app's pictures directory. The returned file exists only
     * when the write worked; with no context or no bitmap nothing is written.
     */
    public static File saveBitmap(Context context, Bitmap bitmap) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        if (context == null || bitmap == null) {
            return new File(name);
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, name);
        boolean written;
        try (FileOutputStream out = new FileOutputStream(file)) {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            written = false;
        }
        if (!written) {
            file.delete();
        }
        return file;
    }
}
