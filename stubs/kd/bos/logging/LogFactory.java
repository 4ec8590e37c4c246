// Stand-in for the Kingdee Cosmic platform's log factory: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    static {
        // 一行一条日志
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            // This sets the JDK-wide SimpleFormatter format, so all java.util.logging output in
            // the process becomes one line of level, logger name, message and stack trace. A
            // format already given as a system property is kept.
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s - %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> cls) {
        return new JdkLog(Logger.getLogger(cls.getName()));
    }

    private static final class JdkLog implements Log {

        private final Logger logger;

        private JdkLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            write(Level.INFO, message);
        }

        @Override
        public void info(String format, Object... args) {
            write(Level.INFO, format, args);
        }

        @Override
        public void warn(String message) {
            write(Level.WARNING, message);
        }

        @Override
        public void warn(String format, Object... args) {
            write(Level.WARNING, format, args);
        }

        @Override
        public void error(String message) {
            write(Level.SEVERE, message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            write(Level.SEVERE, message, throwable);
        }

        @Override
        public void error(String format, Object... args) {
            write(Level.SEVERE, format, args);
        }

        @Override
        public void error(Throwable throwable) {
            write(Level.SEVERE, String.valueOf(throwable), throwable);
        }

        /** 依次填入 "{}"；末尾的 Throwable 不填入，连同堆栈一起记录 */
        private void write(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            int count = args == null ? 0 : args.length;
            Throwable thrown = count > 0 && args[count - 1] instanceof Throwable ? (Throwable) args[count - 1] : null;
            if (thrown != null) {
                count--;
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (int i = 0; i < count; i++) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(format, from, at).append(toText(args[i]));
                from = at + 2;
            }
            text.append(format.substring(from));
            logger.logp(level, logger.getName(), null, text.toString(), thrown);
        }

        private static String toText(Object arg) {
            return arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : String.valueOf(arg);
        }
    }
}
