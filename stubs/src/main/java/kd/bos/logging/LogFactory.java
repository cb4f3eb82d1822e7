// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Loggers writing to stderr. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    /** Fills {} placeholders in order; a trailing Throwable is also returned as the exception to print. */
    static String format(String format, Object[] args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder(format.length() + 32);
        int argIdx = 0;
        int i = 0;
        while (i < format.length()) {
            int p = format.indexOf("{}", i);
            if (p < 0 || argIdx >= args.length) {
                sb.append(format, i, format.length());
                break;
            }
            sb.append(format, i, p);
            sb.append(String.valueOf(args[argIdx++]));
            i = p + 2;
        }
        return sb.toString();
    }

    static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable e) {
            PrintStream out = System.err;
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ' ' + level
                    + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg;
            synchronized (out) {
                out.println(line);
                if (e != null) {
                    e.printStackTrace(out);
                }
            }
        }

        private void writeArgs(String level, String format, Object[] args) {
            Throwable e = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                e = (Throwable) args[args.length - 1];
            }
            write(level, format(format, args), e);
        }

        @Override
        public void info(String msg) {
            write("INFO ", msg, null);
        }

        @Override
        public void info(String msg, Throwable e) {
            write("INFO ", msg, e);
        }

        @Override
        public void info(String format, Object... args) {
            writeArgs("INFO ", format, args);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), e);
        }

        @Override
        public void error(String msg, Throwable e) {
            write("ERROR", msg, e);
        }

        @Override
        public void error(String format, Object... args) {
            writeArgs("ERROR", format, args);
        }
    }
}
