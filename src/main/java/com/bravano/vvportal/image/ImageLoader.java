/*
 * Loads remote pictures through a Volley ImageLoader that is built lazily over the application's
 * request queue with a small in-memory cache. It also builds cover addresses on the server and
 * reads the user's head picture from a file in the app's files directory. Every network load goes
 * through loader(), which rebuilds the Volley loader and its cache whenever the application's
 * queue object changes.
 */
package com.bravano.vvportal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.BookItem;

import java.io.File;

import cn.touchv.aLKlFr.R;

/**
 * Pictures from the portal server through Volley, and the user's head from its local file.
 */
public class ImageLoader {
    /**
     * Built in loader() together with loaderQueue, which records the queue this loader wraps.
     */
    private static com.android.volley.toolbox.ImageLoader volleyLoader;
    private static RequestQueue loaderQueue;

    /**
     * Synchronized because the two statics are replaced together and must stay paired.
     */
    private static synchronized com.android.volley.toolbox.ImageLoader loader() {
        // On the first call, or after the application swaps its queue, a new loader with an empty
        // cache is made over the current queue.
        if (loaderQueue != BaseApplication.instance.requestQueue) {
            loaderQueue = BaseApplication.instance.requestQueue;
            // With LruCache's default sizeOf each entry counts as one, so this holds up to 32
            // bitmaps whatever their byte size.
            LruCache<String, Bitmap> cache = new LruCache<>(32);
            volleyLoader = new com.android.volley.toolbox.ImageLoader(BaseApplication.instance.requestQueue,
                    new com.android.volley.toolbox.ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return volleyLoader;
    }

    public static void loadNetworkImage(NetworkImageView view, String url) {
        view.setDefaultImageResId(R.mipmap.ic_dict_user_logo);
        // A null or empty url is passed as null, which makes NetworkImageView show the default
        // image instead of starting a request.
        view.setImageUrl(url == null || url.isEmpty() ? null : url, loader());
    }

    /**
     * Loads a cover into imageView at the size sizeView is laid out for; the type's flag colour shows
     * until it arrives.
     */
    public static void loadCover(ImageView imageView, View sizeView, String url, int type) {
        // Types 2, 3 and 4 pick the AR, media and SvZip flags, and any other type picks the book
        // flag; unlike CoverUtil.setTypeFlag, no media type is considered.
        int placeholder = type == 2 ? R.drawable.flag_ar : type == 3 ? R.drawable.flag_media
                : type == 4 ? R.drawable.flag_svzip : R.drawable.flag_book;
        imageView.setImageResource(placeholder);
        // The same drawable serves as the default and the error image, so a failed load leaves the
        // flag showing; sizeView must already have layout params, whose width and height bound the
        // decoded size.
        loader().get(url, com.android.volley.toolbox.ImageLoader.getImageListener(imageView, placeholder, placeholder),
                sizeView.getLayoutParams().width, sizeView.getLayoutParams().height);
    }

    public static String getCoverUrl(BookItem book) {
        // serverUrl is joined without a separator, so it needs its own trailing slash; companyId 7
        // and identifier ab give cover/7/ab.png after the server address.
        return BaseApplication.instance.appInfo.serverUrl + "cover/" + book.companyId + "/" + book.identifier + ".png";
    }

    public static String getCoverUrl(int companyId, String identifier, String coverName) {
        // The file name comes from the caller as is; no extension is added.
        return BaseApplication.instance.appInfo.serverUrl + "cover/" + companyId + "/" + identifier + "/" + coverName;
    }

    public static String getHeadPath() {
        // The same path that BitmapUtil.saveHead writes and MicroLibActivity.refreshHeader reads.
        return new File(BaseApplication.instance.getFilesDir(), "head.png").getAbsolutePath();
    }

    /**
     * The saved head file, or the default head when there is none.
     */
    public static void loadHead(BitmapFactory.Options options, Fragment fragment, ImageView view, String path) {
        // A missing file and a file BitmapFactory cannot decode both give null, and so the default
        // image.
        Bitmap head = new File(path).exists() ? BitmapFactory.decodeFile(path, options) : null;
        // The decoded head is shown only while the fragment is still added; otherwise the default
        // image is set.
        if (fragment.isAdded() && head != null) {
            view.setImageBitmap(head);
        } else {
            view.setImageResource(R.mipmap.ic_dict_user_logo);
        }
    }
}
