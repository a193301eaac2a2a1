// Stand-in for the host platform's string helper.
package kd.bos.util;

public class StringUtils {
    public static boolean isNotNull(String s) {
        return s != null;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
