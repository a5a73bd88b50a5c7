package com.bravano.vvportal.entity;

import com.bravano.vvportal.bean.BookItem;

/**
 * A catalogue item that is not a book; its cover is named by coverName.
 */
public class BookItemExt extends BookItem {
    public String coverName;
}
