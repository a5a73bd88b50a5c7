/*
 * Serializable record of an id, a name and a teacher name.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class ClassroomItem implements Serializable {
    public int id;
    public String name;
    public String teacherName;
}
