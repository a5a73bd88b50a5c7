/*
 * Message record shared by the list, the database and broadcasts; type holds one of the TYPE
 * constants, and book holds any catalogue item attached to the message.
 */
package com.bravano.vvportal.bean;

import java.io.Serializable;

/**
 * One message of the message list.
 */
public class ItemWrapper implements Serializable {
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_LINK = 2;
    public static final int TYPE_BUY = 3;
    public static final int TYPE_QUESTION = 4;
    public static final int TYPE_PURCHASE = 6;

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
