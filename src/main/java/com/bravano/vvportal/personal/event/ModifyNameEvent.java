/*
 * Edited text value, the dialog type and the field being edited; all fields are final.
 */
package com.bravano.vvportal.personal.event;

public class ModifyNameEvent {
    public final String value;
    public final int type;
    public final int editField;

    public ModifyNameEvent(String value, int type, int editField) {
        this.value = value;
        this.type = type;
        this.editField = editField;
    }
}
