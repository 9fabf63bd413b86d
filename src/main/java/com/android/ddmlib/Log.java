package com.android.ddmlib;

/** Writes the library's error reports to standard error. */
final class Log {

    static void e(String tag, Throwable throwable) {
        System.err.print(tag + ": ");
        throwable.printStackTrace();
    }
}
