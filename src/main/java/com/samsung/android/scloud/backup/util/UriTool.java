/*
 * Appends URL-encoded name=value pairs to a url string through a StringBuilder.
 */
package com.samsung.android.scloud.backup.util;

import android.net.Uri;

import java.util.Map;

/**
 * Adds query parameters to urls that already hold their "?".
 */
public final class UriTool {

    private UriTool() {}

    /**
     * A null map leaves the url unchanged.
     */
    public static String addUrlParameters(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Every entry goes after "&", in the order the map iterates, because the url is taken
            // to hold its "?" already.
            addUrlParameter(builder, param.getKey(), param.getValue(), false);
        }
        return builder.toString();
    }

    /**
     * Appends name=value, after "?" when isFirst and after "&" otherwise, and returns the same
     * builder.
     */
    public static StringBuilder addUrlParameter(StringBuilder url, String name, String value, boolean isFirst) {
        // Both sides pass through Uri.encode: name "a b" and value "x&y" append "&a%20b=x%26y".
        return url.append(isFirst ? '?' : '&').append(Uri.encode(name)).append('=').append(Uri.encode(value));
    }
}
