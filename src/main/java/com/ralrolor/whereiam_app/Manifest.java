/*
 * Holds the app's own permission names as string constants, grouped in a nested permission class.
 */
package com.ralrolor.whereiam_app;

/**
 * Same-package code must write android.Manifest in full, since the plain name Manifest means this
 * class.
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.ralrolor.whereiam_app.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.ralrolor.whereiam_app.permission.C2D_MESSAGE";
    }
}
