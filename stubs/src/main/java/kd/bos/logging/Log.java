// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.logging;

/** Logger; messages take SLF4J-style {} placeholders, a trailing Throwable is printed as the exception. */
public interface Log {

    void info(String msg);

    void info(String msg, Throwable e);

    void info(String format, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);
}
