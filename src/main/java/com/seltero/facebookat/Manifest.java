package com.seltero.facebookat;

public final class Manifest {
    /**
     * Permission names kept as plain string constants for use in code.
     */
    public static final class permission {
        /** Permission used for cloud to device messaging. */
        public static final String C2D_MESSAGE = "com.example.facebookat.permission.C2D_MESSAGE";
    }
}
