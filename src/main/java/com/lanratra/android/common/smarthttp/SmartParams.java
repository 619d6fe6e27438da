/*
 * Collects request parameters in insertion order and turns them into strings. get joins
 * collections with commas, toMap drops null values, and encode URL-encodes toMap's pairs into
 * key=value text joined by '&'. SmartClient uses that text both as a query string and as a form
 * body.
 */
package com.lanratra.android.common.smarthttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数；集合值以逗号连接（ids=1,2,3）
 */
public class SmartParams {

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    /**
     * A null value is stored but skipped later by toMap and encode; putting an existing key again
     * replaces the value but keeps its first position.
     */
    public void put(String key, Object value) {
        params.put(key, value);
    }

    public String get(String key) {
        Object value = params.get(key);
        // A list of 1, 2, 3 gives "1,2,3", an empty collection gives "", and null items print as
        // "null".
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(item);
            }
            return sb.toString();
        }
        return value == null ? null : String.valueOf(value);
    }

    Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String key : params.keySet()) {
            // Skipping nulls here keeps encode from passing null to URLEncoder.
            if (params.get(key) != null)
                map.put(key, get(key));
        }
        return map;
    }

    /**
     * a=1 and b="x y" give "a=1&b=x+y", since URLEncoder encodes a space as '+'; no parameters
     * give "".
     */
    String encode() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : toMap().entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
