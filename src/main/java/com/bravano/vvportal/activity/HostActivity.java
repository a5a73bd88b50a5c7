/*
 * Gives the pages one host that shows toasts and dialogs and forwards navigation out of the
 * portal. Most open calls go to StandInActivity with a screen name and the needed ids, purchases
 * go to the PurchaseHelper singleton, and links go to whatever app views the URI. Subclasses
 * supply the theme style and may allow the touch layer.
 */
package com.bravano.vvportal.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.network.api.PurchaseHelper;
import com.bravano.vvportal.standin.StandInActivity;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

import cn.touchv.aLKlFr.R;

/**
 * The host the pages run in: toasts, dialogs, and the hand-over to the screens of the larger app.
 */
public abstract class HostActivity extends FragmentActivity {

    /**
     * The title style of the pages: 1 dark, 0 light.
     */
    public abstract int getThemeStyle();

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showNetworkError() {
        showToast(R.string.network_error);
    }

    /**
     * False here; a host that returns true, such as the scrollable one, answers the slide-up and
     * slide-down calls.
     */
    public boolean canHandleTouchLayer() {
        return false;
    }

    /**
     * Explains why a permission is needed; going on asks again, cancelling ends the request.
     */
    public void showPermissionRationale(int messageId, Context context, List<String> permissions, RequestExecutor executor) {
        // Not cancelable, so the dialog closes only through one of its buttons and the executor
        // gets either execute or cancel.
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.sts_14028, (d, w) -> executor.execute())
                .setNegativeButton(R.string.sts_14027, (d, w) -> executor.cancel())
                .show();
    }

    public void openMessageLink(String url) {
        // The URL is parsed as it is and viewed by whatever activity handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void showBookPurchase(BookItem book, String from) {
        PurchaseHelper.getInstance().buy(this, book);
    }

    public void openAccountBinding() {
        StandInActivity.open(this, "account binding");
    }

    public void openQuestion(String qid, int total, int count) {
        StandInActivity.open(this, "question", qid, total, count);
    }

    public void openPlainMessage() {
        StandInActivity.open(this, "plain message");
    }

    public void openService(String name, int id, int type) {
        // The flag is raised on the application before the service screen opens and stays set
        // until other code clears it.
        BaseApplication.instance.needRefreshService = true;
        StandInActivity.open(this, StandInActivity.SERVICE, name, id, type);
    }

    public void openItemDetail(int id, int detailType, int companyId, String identifier) {
        StandInActivity.open(this, "item detail", id, detailType, companyId, identifier);
    }

    public void openBook(BookItem book, String from) {
        // Only the book's id, type and name go to the reader screen.
        StandInActivity.open(this, "book reader", book.id, book.type, book.name);
    }

    public void showBookUnavailable() {
        showToast(R.string.book_unavailable);
    }

    public int getCoverWidth() {
        // Pixel size from the dimension resource, so it scales with screen density.
        return getResources().getDimensionPixelSize(R.dimen.cover_width);
    }

    public int getCoverHeight() {
        return getResources().getDimensionPixelSize(R.dimen.cover_height);
    }
}
