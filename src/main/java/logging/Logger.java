/*
 * Formats variadic arguments into one line and sends it to android.util.Log under a single fixed
 * tag. Every public method is a thin alias that only chooses the priority: DEBUG, INFO, WARN or
 * ERROR. The private constructor keeps the class static-only.
 */
package logging;

import android.util.Log;

/**
 * The app's static logger: every class logs through these calls, whatever logger name it once
 * imported. A message with arguments is a {@link String#format} pattern; a Throwable is logged
 * with its stack trace.
 */
public final class Logger {

    public static final String TAG = "IACE";

    private Logger() {
    }

    private static void write(int priority, Object... args) {
        // A null or empty argument array logs nothing.
        if (args == null || args.length == 0) {
            return;
        }
        Throwable thrown = null;
        String message;
        // When the first argument is a Throwable, its toString becomes the message and the stack
        // trace is appended; any further arguments are ignored.
        if (args[0] instanceof Throwable) {
            thrown = (Throwable) args[0];
            message = thrown.toString();
        } else if (args.length > 1 && args[0] instanceof String) {
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            String pattern = (String) args[0];
            message = pattern.contains("%") ? String.format(pattern, rest) : pattern + " " + join(rest);
        } else {
            // A lone argument, or a first argument that is not a String, is joined with spaces;
            // for example, (42, "x") gives "42 x".
            message = join(args);
        }
        Log.println(priority, TAG, thrown == null ? message : message + '\n' + Log.getStackTraceString(thrown));
    }

    private static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            // A separator is added only once the builder has content, so an argument that renders
            // as empty text makes the next one start without a space.
            sb.append(sb.length() == 0 ? "" : " ").append(arg);
        }
        return sb.toString();
    }

    public static void debug(Object... args) {
        write(Log.DEBUG, args);
    }

    public static void logDebug(Object... args) {
        write(Log.DEBUG, args);
    }

    public static void log(Object... args) {
        write(Log.INFO, args);
    }

    public static void info(Object... args) {
        write(Log.INFO, args);
    }

    public static void message(Object... args) {
        write(Log.INFO, args);
    }

    public static void warn(Object... args) {
        write(Log.WARN, args);
    }

    public static void warning(Object... args) {
        write(Log.WARN, args);
    }

    public static void logWarning(Object... args) {
        write(Log.WARN, args);
    }

    public static void warnException(Object... args) {
        write(Log.WARN, args);
    }

    public static void error(Object... args) {
        write(Log.ERROR, args);
    }

    public static void logError(Object... args) {
        write(Log.ERROR, args);
    }

    public static void errorWithTag(Object... args) {
        write(Log.ERROR, args);
    }

    public static void exception(Object... args) {
        write(Log.ERROR, args);
    }

    public static void logException(Object... args) {
        write(Log.ERROR, args);
    }

    public static void errorException(Object... args) {
        write(Log.ERROR, args);
    }

    public static void recordException(Object... args) {
        write(Log.ERROR, args);
    }

    public static void reportException(Object... args) {
        write(Log.ERROR, args);
    }

    public static void failure(Object... args) {
        write(Log.ERROR, args);
    }
}
