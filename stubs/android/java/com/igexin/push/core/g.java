// Stand-in for the Getui push SDK (com.igexin, not served by a registry): own small implementation.
package com.igexin.push.core;

/**
 * The SDK's current client state, written by the SDK and saved by its tasks.
 */
public class g {

    public static String y;
    public static long q;
    public static String r;
}
