package com.gallarel.cleardoc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission name: the application package followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.gallarel.cleardoc.permission.C2D_MESSAGE";
    }
}
