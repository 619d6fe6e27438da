/*
 * Holds the string name of the app's custom SENDMESSAGE permission as a single constant.
 */
package com.android.xbdedu.tongxinfamily;

public final class Manifest {

    public static final class permission {
        public static final String SENDMESSAGE = "com.android.xbdedu.tongxinfamily.permission.SENDMESSAGE";
    }
}
