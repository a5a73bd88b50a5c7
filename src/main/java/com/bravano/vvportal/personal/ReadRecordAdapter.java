/*
 * Binds each Book to a read-record row. For every row it sizes the cover image, sets the cover and
 * the type flag, and fills in the name and author texts. The cover's pixel sizes are read from
 * dimension resources once, in the constructor, and are reused for every bind. The row button's id
 * is registered as a child-click view when each holder is created.
 */
package com.bravano.vvportal.personal;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.touchv.aLKlFr.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.helper.BookTypeUtil;
import com.bravano.vvportal.helper.CoverUtil;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.bean.Book;

class ReadRecordAdapter extends BaseQuickAdapter<Book, BaseViewHolder> {
    /**
     * Pixel sizes read once at construction. The width applies to every cover; the height applies
     * only to covers that are not square.
     */
    private final int purchaseBookWidth;
    private final int purchaseBookHeight;

    public ReadRecordAdapter() {
        super(R.layout.holder_readrecord);
        Resources resources = BaseApplication.instance.getResources();
        purchaseBookWidth = resources.getDimensionPixelSize(R.dimen.purchase_book_width);
        purchaseBookHeight = resources.getDimensionPixelSize(R.dimen.purchase_book_height);
    }

    @Override
    protected void convert(BaseViewHolder helper, Book item) {
        // 获取控件
        ImageView ivCover = helper.getView(R.id.iv_read_record);
        ImageView ivFlag = helper.getView(R.id.iv_book_type_flag);

        // 调整封面大小
        sizeCover(ivCover, item);

        // 设置封面 & 类型
        bindCoverAndFlag(ivCover, ivFlag, item);

        // 书名
        helper.setText(R.id.tv_read_record_name, item.name);

        // 作者
        helper.setText(R.id.tv_read_record_author, item.author);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Registered before the holder is created so the adapter's child-click listener receives
        // taps on the row button.
        addChildClickViewIds(R.id.btn_read_record);
        // The id is registered on every holder creation, not once, so the list of click ids grows
        // with each new holder.
        return super.onCreateViewHolder(parent, viewType);
    }

    private void bindCoverAndFlag(ImageView ivCover, ImageView flag, Book book) {
        // 封面类型
        CoverUtil.setTypeFlag(flag, book.mediaType, book.type);

        // 封面
        ImageLoader.loadCover(ivCover, ivCover, ImageLoader.getCoverUrl(book), book.type);
    }

    /**
     * Rewrites the cover's width and height on every bind because row views are recycled, so a
     * square size must not carry over to the next book. Example: with a width of 100px and a
     * height of 140px, a book for which isSvZip returns true gets 100x100, and any other book gets
     * 100x140.
     */
    private void sizeCover(ImageView ivCover, Book book) {
        // 正方型封面图片
        boolean square = BookTypeUtil.isSvZip(book);

        ViewGroup.LayoutParams layoutParams = ivCover.getLayoutParams();
        layoutParams.width = purchaseBookWidth;

        if (square) {
            layoutParams.height = purchaseBookWidth;
        } else {
            layoutParams.height = purchaseBookHeight;
        }

        ivCover.setLayoutParams(layoutParams);
    }
}
