package com.normerio.linker;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Utils {
	private static final String ZERO_STRING = "0000-00-00 00:00:00.000";
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd' 'HH:mm:ss.SSS");

    /** A one-thread scheduler for timeouts, on a daemon thread so that it never keeps the process alive */
    static ScheduledExecutorService daemonScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    /** Convert Timestamp -> String safely */
    public static String timestampToString(Timestamp ts) {
        if (ts == null) return ZERO_STRING;
        return ts.toLocalDateTime().format(FORMATTER);
    }

    /** Convert String -> Timestamp safely */
    public static Timestamp stringToTimestamp(String str) {
        if (str == null || str.isEmpty() || ZERO_STRING.equals(str)) return null;
        LocalDateTime ldt = LocalDateTime.parse(str, FORMATTER);
        return Timestamp.valueOf(ldt);
    }

    /** Convert BigInteger -> 16-digit string, zero-padded safely */
    public static String bigIntegerToFixedString(BigInteger value) {
        if (value == null) value = BigInteger.ZERO;
        // Ensure it's not too long
        String s = value.toString();
        if (s.length() > 16) {
            throw new IllegalArgumentException("Value too large for 16-character field: " + s);
        }
        return String.format("%016d", value);
    }

    /** Convert 16-digit string -> BigInteger safely */
    public static BigInteger fixedStringToBigInteger(String s) {
        if (s == null || s.isEmpty()) return BigInteger.ZERO;
        if (s.length() != 16 || !s.matches("\\d{16}")) {
            throw new IllegalArgumentException("Invalid fixed-length BigInteger string: " + s);
        }
        return new BigInteger(s);
    }
}
