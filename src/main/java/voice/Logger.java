/*
 * Static logging helpers that each build one line from the fixed word logger, the tag and an empty
 * third field, then return 0.
 */
package voice;

public final class Logger {
    private static LogSink sink = new LogSink();

    /**
     * The format has three %s fields, so tag X yields "logger X " with a trailing space, and msg
     * is not part of that line.
     */
    public static final int logDebug(String tag, String msg) {
        String fmt = "%s %s %s";
        Object[] args = new Object[3];
        args[0] = "logger";
        args[1] = tag;
        args[2] = "";
        String output = String.format(fmt, args);
        return 0;
    }

    public static final int logInfo(String tag, String msg) {
        String fmt = "%s %s %s";
        Object[] args = new Object[3];
        args[0] = "logger";
        args[1] = tag;
        args[2] = "";
        String output = String.format(fmt, args);
        return 0;
    }

    public static final int logWarning(String tag, String msg) {
        String fmt = "%s %s %s";
        Object[] args = new Object[3];
        args[0] = "logger";
        args[1] = tag;
        args[2] = "";
        String output = String.format(fmt, args);
        return 0;
    }
}
