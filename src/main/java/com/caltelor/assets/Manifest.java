/*
 * Exposes one permission name string as a constant inside nested class permission.
 */
package com.caltelor.assets;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.caltelor.assets.permission.C2D_MESSAGE";
    }
}
