/*
 * Two type checks on book data: a type code test on a book item and a class test on a read
 * record's content.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.bean.BookItem;
import com.bravano.vvportal.entity.ReadRecordItem;

public class BookTypeUtil {

    /**
     * SvZip books have square covers.
     */
    public static boolean isSvZip(BookItem book) {
        // A null book counts as not SvZip.
        return book != null && book.type == 4;
    }

    public static boolean isBook(ReadRecordItem item) {
        return item.book instanceof Book;
    }
}
