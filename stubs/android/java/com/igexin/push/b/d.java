// Stand-in for the Getui push SDK (com.igexin, not served by a registry): own small implementation.
package com.igexin.push.b;

import java.util.Map;

/**
 * A task of the push SDK; c is the SDK's key/value store that tasks write into.
 */
public abstract class d {

    protected final Map<Integer, byte[]> c = com.igexin.push.core.b.g.a().table();

    public abstract void a();
}
