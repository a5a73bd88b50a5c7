package com.bravano.vvportal.helper;

import android.graphics.Bitmap;

import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Writes the head picture as PNG to the head file; a null bitmap leaves the file as it is.
     */
    public static void saveHead(Bitmap bitmap) {
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(ImageLoader.getHeadPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }
}
