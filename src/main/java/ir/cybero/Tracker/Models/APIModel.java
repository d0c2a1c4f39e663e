/*
 * Envelope for an API response: an error code (default 0), an error message (default empty) and a
 * payload of any type.
 */
package ir.cybero.Tracker.Models;

public class APIModel {
    public int error_code = 0;
    public String error_message = "";
    public Object data;
}
