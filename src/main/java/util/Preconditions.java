/*
 * Checks booleans and throws when one differs from the expected value: IllegalArgumentException
 * from checkArgument, IllegalStateException from the others. The one-argument check expects true
 * and uses the message "Precondition failed".
 */
package util;

/**
 * Precondition checks: each throws when a condition does not have the expected value.
 */
public abstract class Preconditions {

    public static void check(boolean condition) {
        check(condition, true);
    }

    public static void check(boolean actual, boolean expected) {
        checkState("Precondition failed", actual, expected);
    }

    public static void checkArgument(boolean actual, boolean expected) {
        if (actual != expected)
            throw new IllegalArgumentException("Argument check failed");
    }

    public static void checkState(String message, boolean actual, boolean expected) {
        if (actual != expected)
            throw new IllegalStateException(message);
    }
}
