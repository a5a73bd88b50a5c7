package com.bravano.vvportal;

public class Constant {
    // the dictionary's side slide is off until the user turns it on
    public static final boolean DICT_SIDE_OPEN_DEF = false;
}
