package com.ss.aris.open.pipes.impl;

public class ScriptConvertor {

    /** The console script that opens widget type with arg, e.g. "widget://54?". */
    public static String getScript(int type, String arg) {
        return "widget://" + type + "?" + arg;
    }
}
