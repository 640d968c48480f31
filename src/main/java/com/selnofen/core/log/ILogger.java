/*
 * Contract for a logger that carries a tag, reports its current level, takes messages with varargs
 * arguments (some overloads also take a Throwable) and returns a log line.
 */
package com.selnofen.core.log;

/**
 * A leveled logger.
 */
public interface ILogger {

    void setTag(String tag);

    int currentLevel();

    void v(String msg, Object... args);

    void d(String msg, Object... args);

    void i(String msg, Object... args);

    void w(String msg, Object... args);

    void e(String msg, Object... args);

    void error(String msg, Object... args);

    void e(Throwable e, String msg, Object... args);

    void e(Throwable e);

    void s(String msg, Object... args);

    void x(String msg, Object... args);

    void user(String msg, Object... args);

    String getLogLine();
}
