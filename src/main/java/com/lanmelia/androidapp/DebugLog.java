/*
 * Logging hook whose log method accepts a tag and a message and discards both.
 */
package com.lanmelia.androidapp;

public abstract class DebugLog {

    public static void log(String context, String msg) {
    }
}
