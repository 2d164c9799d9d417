/*
 * Converts between a string map and a UTF-8 form-encoded query string.
 */
package com.valderix.fro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlQueryUtil {
    /**
     * Pairs follow the map's iteration order, and null keys or values become empty text. For
     * example, a map iterating a="x y", b=null gives a=x+y&b=.
     */
    public static String toQueryString(Map<String, String> map) {
        StringBuilder back = new StringBuilder();
        for (String key :  map.keySet()) {
            if (back.length() > 0) {
                back.append("&");
            }
            String value = map.get(key);
            try {
                String keyEncode = key != null ? URLEncoder.encode(key, "UTF-8") : "";
                back.append(keyEncode).append("=");
                String valueEncode = value != null ? URLEncoder.encode(value, "UTF-8") : "";
                back.append(valueEncode);
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return back.toString();
    }

    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> back = new HashMap<String, String>();
        // Each pair splits on '=': text after a second '=' is dropped, a missing value becomes "",
        // and a repeated key keeps its last value. An empty query yields one entry with an empty
        // key and value.
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] pairArray = pair.split("=");
            try {
                String key = URLDecoder.decode(pairArray[0], "UTF-8");
                String value = pairArray.length > 1 ? URLDecoder.decode(pairArray[1], "UTF-8")
                                                                : "";
                back.put(key, value);
            } catch (UnsupportedEncodingException e) {
                return new HashMap<String, String>();
            }
        }
        return back;
    }
}
