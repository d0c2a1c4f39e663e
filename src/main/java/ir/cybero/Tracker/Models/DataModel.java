/*
 * Plain mutable holder for one tracking record's time, position, motion and status values; it has
 * no behaviour of its own.
 */
package ir.cybero.Tracker.Models;

public class DataModel {
    public long GPSTime = 0;
    public double Lat;
    public double Lng;

    public float Speed;
    public long ODO = 0;
    public int IGN = 0;
    public float HDOP = 0;
    public double Alt;
    public float Ang;
    public int DataMode = 0;
}
