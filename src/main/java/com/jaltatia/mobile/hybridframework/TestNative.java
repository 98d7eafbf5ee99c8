/*
 * Loads the testnative library at class load and exposes one native string getter.
 */
package com.jaltatia.mobile.hybridframework;

public class TestNative {

    static {
        System.loadLibrary("testnative");
    }

    public static native String getStringFromNative();
}
