// Stand-in for the Kingdee Cosmic platform's logger: info / warn / error with "{}" placeholders.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(String format, Object... args);

    void error(Throwable throwable);
}
