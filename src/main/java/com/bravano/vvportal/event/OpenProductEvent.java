/*
 * Carries one Book, fixed when the instance is created.
 */
package com.bravano.vvportal.event;

import com.bravano.vvportal.bean.Book;

public class OpenProductEvent {
    public final Book book;

    public OpenProductEvent(Book book) {
        this.book = book;
    }
}
