/*
 * Builds the server URLs: the stat address from Config, and the API paths appended to
 * BlueManager.apiUrl, which is read on every call.
 */
package com.lanrevan.data;

import com.lanrevan.core.pay.BlueManager;

/**
 * The server's addresses: the stat address for error reports, and the API addresses on
 * BlueManager.apiUrl.
 */
public class SessionParams {
    /** By getUrl's number: 1 sends a code, 2 checks it, 3 charges, 4 queries an order. */
    private static final String[] PATHS = {null, "/code/send", "/code/check", "/charge", "/order"};

    public static String getDefaultStatUrl() {
        return Config.getCacheIp() + "/stat";
    }

    /**
     * getUrl(3) gives apiUrl + "/charge"; index 0 appends the string "null", and indexes above 4
     * throw.
     */
    public static String getUrl(int which) {
        return BlueManager.apiUrl + PATHS[which];
    }
}
