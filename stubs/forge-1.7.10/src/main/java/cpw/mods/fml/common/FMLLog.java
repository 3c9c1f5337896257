// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/** Formats with String.format and logs through log4j. */
public class FMLLog {
    public static void log(String logger, Level level, String format, Object... data) {
        LogManager.getLogger(logger).log(level, String.format(format, data));
    }

    public static void log(Level level, String format, Object... data) { log("FML", level, format, data); }

    public static void log(Level level, Throwable error, String format, Object... data) {
        LogManager.getLogger("FML").log(level, String.format(format, data), error);
    }

    public static void info(String format, Object... data) { log(Level.INFO, format, data); }

    public static void warning(String format, Object... data) { log(Level.WARN, format, data); }
}
