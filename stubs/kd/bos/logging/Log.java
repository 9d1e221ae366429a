/** Stand-in for the kd.bos platform's Log: a logger; "{}" in a message takes the next argument. */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(String format, Object... args);
}
