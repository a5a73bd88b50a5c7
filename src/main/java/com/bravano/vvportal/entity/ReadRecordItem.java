package com.bravano.vvportal.entity;

import com.bravano.vvportal.bean.BookItem;

import java.io.Serializable;

/**
 * One entry of the reading record.
 */
public class ReadRecordItem implements Serializable {
    public BookItem book;
    public int bookType;
}
