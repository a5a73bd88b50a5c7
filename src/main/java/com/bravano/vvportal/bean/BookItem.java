package com.bravano.vvportal.bean;

import java.io.Serializable;

/**
 * An item of the portal's catalogue as the lists carry it.
 */
public class BookItem implements Serializable {
    public int id;
    public int companyId;
    public String companyIdentifier;
    public String itemIdentifier;
    public String identifier;
    public String name;
    public String author;
    // 1 book, 2 AR book, 3 media book, 4 SvZip book (square cover)
    public int type;

    public int getType() {
        return type;
    }
}
