/*
 * Compares with equals, where two nulls are equal and null never equals a non-null.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
