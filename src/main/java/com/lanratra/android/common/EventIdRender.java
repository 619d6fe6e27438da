/*
 * Hands out ids as decimal strings from one atomic counter seeded with the start time in
 * milliseconds. The first id is that time plus one, and each call returns a larger value, even
 * across threads.
 */
package com.lanratra.android.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 事件ID生成（进程内唯一）
 */
public final class EventIdRender {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

    private EventIdRender() {
    }

    public static String render() {
        return String.valueOf(SEQ.incrementAndGet());
    }
}
