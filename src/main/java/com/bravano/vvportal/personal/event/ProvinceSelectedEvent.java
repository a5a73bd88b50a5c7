/*
 * Chosen province as text with the picker's type; all fields are final.
 */
package com.bravano.vvportal.personal.event;

public class ProvinceSelectedEvent {
    public final String province;
    public final int type;

    public ProvinceSelectedEvent(String province, int type) {
        this.province = province;
        this.type = type;
    }
}
