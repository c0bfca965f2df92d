/*
 * Holds two values in public final fields, read directly, and has no equals or hashCode of its
 * own.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
