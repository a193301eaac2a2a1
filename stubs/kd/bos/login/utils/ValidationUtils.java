// Stand-in for the host platform's sign-in checks.
package kd.bos.login.utils;

public class ValidationUtils {
    /** An 11-digit mobile number starting with 1. */
    public static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");
    }
}
