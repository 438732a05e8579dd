/*
 * Computes the CRC32 of the text's UTF-8 bytes as lower-case hex.
 */
package com.lanrevan.verification;

import java.util.zip.CRC32;

/**
 * The CRC32 that the wallet checks its payload with.
 */
public class Checksum {
    public static String compute(String text) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("UTF-8"));
        // Leading zeros are dropped, so the result is 1 to 8 characters, e.g. 0x0abc gives "abc".
        return Long.toHexString(crc.getValue());
    }
}
