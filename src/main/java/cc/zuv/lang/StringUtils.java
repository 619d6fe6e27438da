/*
 * Null-or-empty checks for strings; NotEmpty is simply the negation of IsEmpty.
 */
package cc.zuv.lang;

public class StringUtils {

    public static boolean IsEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean NotEmpty(String str) {
        return !IsEmpty(str);
    }
}
