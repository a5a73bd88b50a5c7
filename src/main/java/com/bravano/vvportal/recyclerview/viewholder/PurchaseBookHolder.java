/*
 * Extends the purchase row with a cover image, a type flag and a detail button. bind first lets
 * the parent set the name and the stored item. It then resizes the cover and picks where the cover
 * comes from: a Book's own cover and flag when bookItem is set, or else a cover.png built from the
 * item's company id and identifier, with the flag hidden.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.helper.BookTypeUtil;
import com.bravano.vvportal.helper.CoverUtil;
import com.bravano.vvportal.image.ImageLoader;

import cn.touchv.aLKlFr.R;

/**
 * A purchased item with its cover, type flag and a detail button.
 */
public class PurchaseBookHolder extends PurchaseItemHolder {
    private final ImageView coverImage;
    private final ImageView flagImage;
    private final int coverWidth;
    private final int coverHeight;

    public PurchaseBookHolder(View itemView, OnItemClickListener listener, OnBookClickListener bookListener, int coverWidth, int coverHeight) {
        super(itemView, R.id.tv_purchase_name, listener);
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
        coverImage = itemView.findViewById(R.id.iv_purchase_cover);
        flagImage = itemView.findViewById(R.id.iv_book_type_flag);
        // Reads the item field inherited from PurchaseItemHolder at tap time, so it gets whatever
        // the last bind stored.
        itemView.findViewById(R.id.btn_purchase_detail).setOnClickListener(v -> bookListener.onItemDetailClick(v, item, getAdapterPosition()));
    }

    @Override
    public void bind(PurchaseItem item) {
        super.bind(item);
        // The size is written on every bind because a recycled holder may last have shown the
        // other shape.
        ViewGroup.LayoutParams lp = coverImage.getLayoutParams();
        lp.width = coverWidth;
        // Items that BookTypeUtil reports as isSvZip get a square cover of coverWidth by
        // coverWidth; all others get coverWidth by coverHeight.
        lp.height = BookTypeUtil.isSvZip(item.bookItem) ? coverWidth : coverHeight;
        coverImage.setLayoutParams(lp);
        if (item.bookItem != null) {
            // bookItem is cast to Book, so any non-null bookItem that reaches this point has to be
            // a Book.
            Book book = (Book) item.bookItem;
            flagImage.setVisibility(View.VISIBLE);
            CoverUtil.setTypeFlag(flagImage, book.mediaType, book.type);
            ImageLoader.loadCover(coverImage, coverImage, ImageLoader.getCoverUrl(book), book.type);
        } else {
            flagImage.setVisibility(View.GONE);
            ImageLoader.loadCover(coverImage, coverImage, ImageLoader.getCoverUrl(item.companyId, item.identifier, "cover.png"), item.type);
        }
    }

    public interface OnBookClickListener {
        void onItemDetailClick(View view, PurchaseItem info, int position);
    }
}
