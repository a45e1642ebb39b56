/*
 * Static logging facade that formats cleanup messages and forwards them to one shared Logger, a
 * StdLogger until setLogger replaces it for every later call. Messages take the form "caller,
 * text.", e.g. info("X", "done") logs "X, done."; warn and error add "[WARN]" or "[ERROR]" in
 * front.
 */
package cn.talreren.classloader.leak.prevention;

import java.util.Set;

public class LogUtils {

    private static Logger logger = new StdLogger();

    public static void setLogger(Logger logger) {
        LogUtils.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static void logNotExists(String caller, String className) {
        String format = "%s, '%s' not exists.";
        String msg = String.format(format, caller, className );
        logger.info(msg);
    }

    public static void logFlushed(String caller, Set<String> flushed) {
        // Nothing is logged for a null or empty set, so a cleanup that removed nothing stays
        // silent.
        if (flushed != null && flushed.size() > 0) {
            String format = "%s, flushed: %s.";
            String msg = String.format(format, caller, flushed);
            logger.info(msg);
        }
    }

    public static void info(String caller, String s) {
        String format = "%s, %s.";
        String msg = String.format(format, caller, s);
        logger.info(msg);
    }

    public static void warn(String caller, String s) {
        String format = "[WARN]%s, %s.";
        String msg = String.format(format, caller, s);
        logger.warn(msg);
    }

    public static void error(String caller, String s) {
        String format = "[ERROR]%s, %s.";
        String msg = String.format(format, caller, s);
        logger.error(msg);
    }

    public static void logMapSize(int before, int after) {
        String format = "map size, before: %s, after: %s.";
        String msg = String.format(format, String.valueOf(before), String.valueOf(after));
        logger.info(msg);
    }

    public static void logNoSuchField(String caller, String fieldName, String className, String notice) {
        String s = String.format("NoSuchField: %s, class: %s", fieldName, className);
        // The notice is appended only when non-empty, and the result goes through warn, e.g.
        // "[WARN]C, NoSuchField: f, class: K. [Notice]: n."
        if (notice != null && notice.length() > 0) {
            s = String.format("%s. [Notice]: %s", s, notice);
        }
        warn(caller, s);
    }

}
