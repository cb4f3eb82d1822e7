package kd.imc.rim.common.utils;

import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Id generator of the project (not java.util.UUID): random ids, batch numbers and request ids.
 */
public class UUID {

    private UUID() {
    }

    /** 32 hex characters, no dashes. */
    public static String randomUUID() {
        // The 36-character java.util.UUID form without its four dashes leaves 32 characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 32 characters: the current time in milliseconds padded with zeros to 13 digits, then 19 random hex characters. */
    public static String randomUUIDZero() {
        // The time comes first, so ids sort by creation time while the milliseconds fit in 13
        // digits. 13 + 19 = 32, the same length as randomUUID.
        return String.format("%013d", System.currentTimeMillis()) + randomUUID().substring(0, 19);
    }

    /** yyyyMMddHHmmssSSS followed by 6 random digits. */
    public static String getBatchNo() {
        // 17 date characters plus 6 digits give 23 characters. Two calls in the same millisecond
        // differ only in the random part.
        return DateUtils.format(new Date(), "yyyyMMddHHmmssSSS") + randomDigits(6);
    }

    public static String getBatchNo(String prefix) {
        // A null prefix is treated as empty.
        return (prefix == null ? "" : prefix) + getBatchNo();
    }

    /** The tax number followed by a batch number, so batches of different tax numbers never collide. */
    public static String getBatchNoByTaxNo(String taxNo) {
        return getBatchNo(taxNo);
    }

    /** yyyyMMddHHmmss followed by 4 random digits (scheme numbers). */
    public static String getBatchNumber() {
        // 14 date characters plus 4 digits give 18 characters.
        return DateUtils.format(new Date(), "yyyyMMddHHmmss") + randomDigits(4);
    }

    /** Request serial number sent as "reqid" to the invoice cloud. */
    public static String getReqid() {
        return randomUUID();
    }

    private static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // nextInt(10) gives 0 to 9, so leading zeros are kept and the length is exactly count.
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
