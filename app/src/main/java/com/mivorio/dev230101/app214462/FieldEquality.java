package com.mivorio.dev230101.app214462;

final class FieldEquality {
    private FieldEquality() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        // The result is a.equals(b), so a's class decides it when both are set.
        return a == null ? b == null : a.equals(b);
    }
}
