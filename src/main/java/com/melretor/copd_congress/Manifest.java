package com.melretor.copd_congress;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names for cloud-to-device messaging carry the app package prefix.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.melretor.copd_congress.permission.C2D_MESSAGE";
    }
}
