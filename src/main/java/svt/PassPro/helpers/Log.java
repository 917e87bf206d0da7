/*
 * Appends one timestamped line per call to ralbeza.log in the working directory, tagged
 * NOTIFICATION or ERROR. The file is opened, written and closed on every call, so each line is
 * flushed as soon as it is logged.
 */
package svt.PassPro.helpers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Log {

    public static final String LogFilePath = Constants.ApplicationDirectoryPath + "ralbeza.log";

    /**
     * Local time to the second on a 24-hour clock, with no zone or milliseconds.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void logToFile_notification(String message) {
        write("NOTIFICATION", message);
    }

    public static void logToFile_error(String message) {
        write("ERROR", message);
    }

    // synchronized, so lines from the per-terminal sync threads do not interleave
    private static synchronized void write(String level, String message) {
        // The true argument makes FileWriter append, creating the file if it does not exist yet.
        try (PrintWriter out = new PrintWriter(new FileWriter(LogFilePath, true))) {
            out.println(LocalDateTime.now().format(TIME) + " [" + level + "] " + message);
        } catch (IOException ex) {
            // An I/O failure is only reported on standard error, so a log that cannot be written
            // does not reach the caller as an exception.
            System.err.println("Cannot write log file " + LogFilePath + ": " + ex.getMessage());
        }
    }
}
