/*
 * Stand-in for the outside logging class com.phono.srtplight.Log, which no registry serves.
 * Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose; a message prints when its level is at or
 * below the set level, with the time and the level, on standard error.
 */
package com.phono.srtplight;

public class Log {

    private static int level = 1;

    public static void setLevel(int l) {
        level = l;
    }

    public static int getLevel() {
        return level;
    }

    private static void log(int l, String name, String message) {
        if (l <= level) {
            System.err.println(System.currentTimeMillis() + " " + name + " " + message);
        }
    }

    public static void error(String message) {
        log(1, "ERROR", message);
    }

    public static void warn(String message) {
        log(2, "WARN", message);
    }

    public static void info(String message) {
        log(3, "INFO", message);
    }

    public static void debug(String message) {
        log(4, "DEBUG", message);
    }

    public static void verb(String message) {
        log(5, "VERB", message);
    }
}
