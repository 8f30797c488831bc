package com.belbelio.pce.utils;

/*
 * Stand-in for the platform-configuration library, which reads platform description files.
 * The file format read here is described in manager/StringBasedPlatformManager.java.
 */
public class Tools {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
