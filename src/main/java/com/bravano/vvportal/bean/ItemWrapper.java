package com.bravano.vvportal.bean;

import java.io.Serializable;

/**
 * One message of the message list.
 */
public class ItemWrapper implements Serializable {
    public static final int TYPE_BOOK = 1, TYPE_LINK = 2, TYPE_BUY = 3, TYPE_QUESTION = 4, TYPE_PLAIN = 5, TYPE_PURCHASE = 6;

    public int id;
    public int type;
    // 1 unread, 2 read
    public int status;
    public String title;
    public String value;
    public String params;
    public long time;
    public BookItem book;
}
