/** Stand-in for the kd.bos platform's LogFactory: loggers that write "LEVEL logger: message" lines (LEVEL = INFO, WARN or ERROR) to stderr. */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format(format, args), lastThrowable(args));
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable e) {
            write("ERROR", msg, e);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format(format, args), lastThrowable(args));
        }

        private void write(String level, String msg, Throwable e) {
            synchronized (System.err) {
                System.err.println(level + " " + name + ": " + msg);
                if (e != null) {
                    e.printStackTrace(System.err);
                }
            }
        }

        /**
         * Each "{}" takes the next argument; arguments left over are appended.
         */
        private static String format(String format, Object[] args) {
            if (args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int from = 0;
            String text = String.valueOf(format);
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            for (; argIndex < args.length; argIndex++) {
                if (!(args[argIndex] instanceof Throwable)) {
                    sb.append(' ').append(args[argIndex]);
                }
            }
            return sb.toString();
        }

        private static Throwable lastThrowable(Object[] args) {
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                return (Throwable) args[args.length - 1];
            }
            return null;
        }
    }
}
