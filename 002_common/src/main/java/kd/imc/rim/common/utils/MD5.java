package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {

    private MD5() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; null stays null. */
    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        // UTF-8 is fixed so the same text hashes alike whatever the platform charset; the result
        // is 32 hex characters.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
