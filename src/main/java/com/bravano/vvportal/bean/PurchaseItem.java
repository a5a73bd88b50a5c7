package com.bravano.vvportal.bean;

import java.io.Serializable;

/**
 * One row of the purchase list: a title row (type 0) or a purchased item.
 */
public class PurchaseItem implements Serializable {
    public int id;
    // 0 title row, 1 book, 2 micro library, 3 other
    public int type;
    public String category;
    public String name;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public int libraryId;
    public int detailType;
    public int detailCompanyId;
    public String detailIdentifier;
    public long time;
    public BookItem bookItem;

    public boolean isTitle() {
        return type == 0;
    }

    public boolean isBook() {
        return type == 1;
    }

    public boolean isMicroLib() {
        return type == 2;
    }

    public boolean isOtherType() {
        return type == 3;
    }
}
