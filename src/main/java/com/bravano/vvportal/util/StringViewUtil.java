package com.bravano.vvportal.util;

import android.widget.TextView;

/**
 * Text setting and the input rules of the edit pages.
 */
public class StringViewUtil {

    public static void setText(TextView view, String text) {
        if (view != null) view.setText(text == null ? "" : text);
    }

    public static void setTextResource(TextView view, int resId) {
        if (view != null) view.setText(resId);
    }

    /**
     * An old password is 6 to 20 characters.
     */
    public static boolean isInvalidOldPassword(String password) {
        return password.length() < 6 || password.length() > 20;
    }

    /**
     * A new password is 6 to 20 letters or digits.
     */
    public static boolean isInvalidNewPassword(String password) {
        return !password.matches("[A-Za-z0-9]{6,20}");
    }

    /**
     * Letters and digits only; empty clears the number.
     */
    public static boolean isValidStudentNumber(String number) {
        return number.matches("[A-Za-z0-9]*");
    }
}
