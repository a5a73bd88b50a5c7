/*
 * Picked day in millis (local midnight) with the type the dialog was opened with.
 */
package com.bravano.vvportal.personal.event;

public class DatePickedEvent {
    public final long date;
    public final int type;

    public DatePickedEvent(long date, int type) {
        this.date = date;
        this.type = type;
    }
}
