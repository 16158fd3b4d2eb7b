package com.pelvalia.commonlib;

/**
 * Keys of the default shared preferences that the libraries share.
 */
public class CommonSettings {
    public static final String ghostUserPref = "com.pelvalia.common.ghost_user";
    public static final String userFirstNamePref = "com.pelvalia.common.user_first_name";
    public static final String userLastNamePref = "com.pelvalia.common.user_last_name";
}
