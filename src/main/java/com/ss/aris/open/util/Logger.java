/*
 * A global logging switch, false by default, that any code may set.
 */
package com.ss.aris.open.util;

public class Logger {
    public static boolean shouldLog = false;
}
