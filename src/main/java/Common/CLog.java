/*
 * Writes timestamped messages and stack traces to standard output, so anything that captures
 * System.out sees both.
 */
package Common;

import java.time.LocalDateTime;

public class CLog {

    public static void log(String message) {
        System.out.println(LocalDateTime.now() + " " + message);
    }

    public static void logStackTrace(Exception ex) {
        ex.printStackTrace(System.out);
    }
}
