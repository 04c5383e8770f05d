/*
 * Holds the permission name for cloud-to-device messages as a compile-time constant.
 */
package com.gallanor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.frankchat.permission.C2D_MESSAGE";
    }
}
