/*
 * Two static helpers: noOp does nothing and isDisabled always returns false.
 */
package util;

public class Stub {
    public static void noOp() {
    }

    public static boolean isDisabled() {
        return false;
    }
}
