package com.lanrevan.data;

/**
 * The server's default address, from the system property "lanrevan.server".
 */
public class Config {
    public static String getCacheIp() {
        return System.getProperty("lanrevan.server", "http://localhost:8765");
    }
}
