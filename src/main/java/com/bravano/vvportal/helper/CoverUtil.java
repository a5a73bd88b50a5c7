/*
 * Small helpers for book covers: choosing a flag drawable from type codes, reading a book's status
 * and building head-decode options.
 */
package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bravano.vvportal.bean.Book;

import cn.touchv.aLKlFr.R;

/**
 * Cover flags, the open status of a book and the head decode options.
 */
public class CoverUtil {

    /**
     * 0 opens, 1 unavailable, 2 to be fetched first.
     */
    public static int getStatus(Book book) {
        return book.status;
    }

    public static void setTypeFlag(ImageView flag, int mediaType, int type) {
        int res;
        // Order matters: type 2 wins even over a media type, and any nonzero mediaType beats type
        // 4, so type 4 with mediaType 1 shows the media flag.
        if (type == 2) {
            res = R.drawable.flag_ar;
        } else if (type == 3 || mediaType != 0) {
            res = R.drawable.flag_media;
        } else if (type == 4) {
            res = R.drawable.flag_svzip;
        } else {
            res = R.drawable.flag_book;
        }
        flag.setImageResource(res);
    }

    public static BitmapFactory.Options getHeadOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Full colour with alpha for the decoded head picture.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }
}
