/*
 * Holds the app's permission name as one string constant for code to reference.
 */
package com.evtemex.thaipoker;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evtemex.thaipoker.permission.C2D_MESSAGE";
    }
}
