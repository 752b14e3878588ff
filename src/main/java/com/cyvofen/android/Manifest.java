package com.cyvofen.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission names for this package, each beginning with a dot.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
    }
}
