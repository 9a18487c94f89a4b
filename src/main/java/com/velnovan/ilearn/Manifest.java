/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.velnovan.ilearn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velnovan.ilearn.Anc.permission.C2D_MESSAGE";
    }
}
