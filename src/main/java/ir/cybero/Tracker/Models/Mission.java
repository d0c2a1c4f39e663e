/*
 * Plain data holder for one mission: source and destination details, destination coordinates, a
 * price value and a park suggestion; all fields are public and it has no methods.
 */
package ir.cybero.Tracker.Models;

public class Mission {
    public int id = 0;
    public String destinations;
    public String source_fullname = "";
    public String source_address = "";
    public String destination_address = "";
    public String destination_fullname = "";
    public String destination_mobile = "";
    public double destination_lat = 0;
    public double destination_lng = 0;
    public long price_end = 0;
    public int park_suggested = 0;
}
