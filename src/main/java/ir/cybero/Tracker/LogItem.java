/*
 * Plain holder pairing a log entry's text with its time string, both starting empty.
 */
package ir.cybero.Tracker;

public class LogItem {
    public String log_text = "";
    public String log_time = "";
}
