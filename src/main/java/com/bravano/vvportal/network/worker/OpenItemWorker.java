package com.bravano.vvportal.network.worker;

import android.app.Activity;

import com.bravano.vvportal.bean.Book;
import com.bravano.vvportal.standin.StandInActivity;

/**
 * Opens a purchased item, or a book that must be fetched before reading, in the book reader.
 */
public class OpenItemWorker {
    private static final OpenItemWorker INSTANCE = new OpenItemWorker();

    public static OpenItemWorker getInstance() {
        return INSTANCE;
    }

    public void openItem(Activity activity, int id, int type, String identifier, String companyIdentifier, int companyId) {
        StandInActivity.open(activity, "book reader", id, type, identifier, companyIdentifier, companyId);
    }

    public void openBook(Activity activity, Book book) {
        StandInActivity.open(activity, "book reader", book.id, book.type, book.identifier, book.companyIdentifier, book.companyId);
    }
}
