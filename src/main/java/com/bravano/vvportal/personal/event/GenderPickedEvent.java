/*
 * Picked gender code with the type the picker was opened for.
 */
package com.bravano.vvportal.personal.event;

public class GenderPickedEvent {
    public final int gender;
    public final int type;

    public GenderPickedEvent(int gender, int type) {
        this.gender = gender;
        this.type = type;
    }
}
