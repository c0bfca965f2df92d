/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package ru.pelraro.games.android.luckyfields;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.pelraro.games.android.luckyfields.permission.C2D_MESSAGE";
    }
}
