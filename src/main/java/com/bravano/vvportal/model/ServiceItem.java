/*
 * A serializable service entry with an id, a display name and a type code.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class ServiceItem implements Serializable {
    public int id;
    public String name;
    public int type;
}
