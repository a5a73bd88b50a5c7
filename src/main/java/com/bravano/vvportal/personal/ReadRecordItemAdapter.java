/*
 * BaseQuickAdapter for reading-record rows. For each item, convert sizes the cover, loads the
 * cover image and type flag, and sets the name and author. btn_read_record is registered as a
 * child click view so its taps reach the adapter's child-click listener.
 */
package com.bravano.vvportal.personal;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.touchv.aLKlFr.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.entity.BookItemExt;
import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.entity.ReadRecordItem;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.helper.BookTypeUtil;
import com.bravano.vvportal.helper.CoverUtil;

class ReadRecordItemAdapter extends BaseQuickAdapter<ReadRecordItem, BaseViewHolder> {

    /**
     * Cover pixel sizes, read once from dimension resources in the constructor.
     */
    private final int itemWidth;
    private final int itemHeight;

    public ReadRecordItemAdapter() {
        super(R.layout.holder_readrecord);

        Resources r = BaseApplication.instance.getResources();
        itemWidth = r.getDimensionPixelSize(R.dimen.purchase_book_width);
        itemHeight = r.getDimensionPixelSize(R.dimen.purchase_book_height);
    }

    private void setCoverImage(ImageView coverView, ImageView typeMarkView, ReadRecordItem item) {
        // Book items load their cover and show the type flag; all others hide the flag, and their
        // book must be a BookItemExt, or the cast throws ClassCastException.
        if (BookTypeUtil.isBook(item)) {
            Book book = (Book) item.book;
            ImageLoader.loadCover(coverView, coverView, ImageLoader.getCoverUrl(book), book.type);
            typeMarkView.setVisibility(View.VISIBLE);

            CoverUtil.setTypeFlag(typeMarkView, book.mediaType, book.type);
        } else {
            typeMarkView.setVisibility(View.GONE);
            BookItem bookItem = item.book;
            ImageLoader.loadCover(coverView, coverView, ImageLoader.getCoverUrl(bookItem.companyId, bookItem.identifier, ((BookItemExt) bookItem).coverName), item.bookType);
        }
    }

    private void adjustCoverSize(ImageView coverView, ReadRecordItem item) {
        boolean isSvZip = BookTypeUtil.isSvZip(item.book);

        ViewGroup.LayoutParams lp = coverView.getLayoutParams();
        lp.width = itemWidth;
        // SvZip covers are square, with itemWidth on both sides; others use itemWidth by
        // itemHeight.
        if (isSvZip) {
            lp.height = itemWidth;
        } else {
            lp.height = itemHeight;
        }
        coverView.setLayoutParams(lp);
    }


    @Override
    protected void convert(BaseViewHolder helper, ReadRecordItem item) {
        ImageView coverImage = helper.getView(R.id.iv_read_record);
        ImageView typeFlagImage = helper.getView(R.id.iv_book_type_flag);

        // The size is set before the image is loaded, so the cover loads into the final bounds.
        adjustCoverSize(coverImage, item);

        setCoverImage(coverImage, typeFlagImage, item);

        helper.setText(R.id.tv_read_record_name, item.book.name);
        helper.setText(R.id.tv_read_record_author, item.book.author);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Registered whenever a holder is created, before the base class builds it.
        addChildClickViewIds(R.id.btn_read_record);
        return super.onCreateViewHolder(parent, viewType);
    }
}
