/*
 * Parses pipe scripts into an immutable id and a decoded executable. Any script it cannot parse
 * gives null rather than an exception.
 */
package com.ss.aris.open.pipes.pri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** A pipe script "pipe://id=<pipe id>[/exe=<url-encoded executable>]". */
public class PRI {
    private static final String SCHEME = "pipe://";
    private final int id;
    private final String executable;

    public PRI(int id, String executable) {
        this.id = id;
        this.executable = executable;
    }

    public int getId() {
        return id;
    }

    public String getExecutable() {
        return executable;
    }

    /** Null when value is not a pipe script with a numeric id. */
    public static PRI parse(String value) {
        if (value == null || !value.startsWith(SCHEME)) return null;
        Integer id = null;
        String exe = "";
        for (String part : value.substring(SCHEME.length()).split("/", 2)) {
            try {
                if (part.startsWith("id=")) id = Integer.parseInt(part.substring(3));
                else if (part.startsWith("exe=")) exe = URLDecoder.decode(part.substring(4), "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A non-numeric id (NumberFormatException is an IllegalArgumentException) or a bad
                // % escape rejects the whole script.
                return null;
            }
        }
        return id == null ? null : new PRI(id, exe);
    }
}
