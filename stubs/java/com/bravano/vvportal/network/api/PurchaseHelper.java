// Stand-in for the billing service (not rebuilt here). Every purchase answers unpaid; only a
// test's own call to pay() completes one.
package com.bravano.vvportal.network.api;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.payment.PaySuccessEvent;
import com.bravano.vvportal.util.BroadcastHelper;

import org.greenrobot.eventbus.EventBus;

import cn.touchv.aLKlFr.R;

/**
 * Takes purchase requests and answers unpaid.
 */
public class PurchaseHelper {
    private static final PurchaseHelper INSTANCE = new PurchaseHelper();
    public BookItem lastRequest;

    public static PurchaseHelper getInstance() {
        return INSTANCE;
    }

    public void buy(Activity activity, BookItem book) {
        lastRequest = book;
        Toast.makeText(activity, R.string.purchase_unpaid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Completes the last request as paid; for tests only.
     */
    public void pay() {
        BroadcastHelper.sendLocalBroadcast(new Intent("book_pay_success"));
        EventBus.getDefault().post(new PaySuccessEvent());
    }
}
