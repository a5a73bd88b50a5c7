/*
 * Holds one gender value as a bare int, with no other data.
 */
package com.bravano.vvportal.baby.entity;

public class BabyInfo {
    public int gender;
}
