/*
 * Reuses the message row's binding and read report, but sends the tap action to
 * PurchaseItemListener instead of the type dispatch.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;

import com.bravano.vvportal.bean.ItemWrapper;

/**
 * A purchase message row; its tap goes to the purchase listener.
 */
public class PurchaseViewHolder extends MessageViewHolder {
    private final PurchaseItemListener purchaseListener;

    public PurchaseViewHolder(View itemView, Listener listener, PurchaseItemListener purchaseListener) {
        super(itemView, listener);
        this.purchaseListener = purchaseListener;
    }

    @Override
    protected void onClick() {
        purchaseListener.onPurchaseMessageClick(bean);
    }

    public interface PurchaseItemListener {
        /**
         * Both methods do nothing by default, so an implementer overrides only the callbacks its
         * list uses.
         */
        default void onPurchaseMessageClick(ItemWrapper bean) {
        }

        default void onEmptyAction() {
        }
    }
}
