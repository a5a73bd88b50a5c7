package com.bravano.vvportal.model;

import java.io.Serializable;

/**
 * The logged-in user as the server describes it.
 */
public class UserData implements Serializable {
    public int id;
    public String token;
    // 1 account, 2 guest, 3 third party
    public int loginType;
    // 2 frozen
    public int accountStatus;
    public String nickName;
    // milliseconds, 0 unset
    public long birthday;
    // 1-based into the province array, 0 unset
    public int province;
    // 1 male, 2 female
    public int gender;
    public String studentNumber;
    public String studentName;
    public String primaryAccount;
    public String secondaryAccount;
    public String accountName;
    public int studyGroupId;
    public boolean studentInfoHidden;
    public String head;

    public boolean canModifyPassword() {
        return loginType == 1;
    }

    public boolean canBindAccount() {
        return loginType != 2;
    }

    public boolean isStudentInfoHidden() {
        return studentInfoHidden;
    }
}
