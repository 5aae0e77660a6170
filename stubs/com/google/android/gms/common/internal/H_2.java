// Stand-in for Google Play services' argument and state precondition checks.
package com.google.android.gms.common.internal;

public final class H_2 {

    private H_2() {
    }

    /** Returns the string; throws IllegalArgumentException when it is null or empty. */
    public static String d(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    /** Returns the value; throws NullPointerException when it is null. */
    public static <T> T g(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }

    public static void b(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void i(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
