/*
 * Holds the C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package com.example.apologize.excetek;

/**
 * <p>
 * 權限設定
 */

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bm888.apologize.excetek.permission.C2D_MESSAGE";
    }
}
