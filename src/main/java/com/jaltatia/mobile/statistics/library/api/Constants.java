/*
 * Holds the server URL that Api loads from application meta-data.
 */
package com.jaltatia.mobile.statistics.library.api;

public class Constants {
    public static String BASE_URL;
}
