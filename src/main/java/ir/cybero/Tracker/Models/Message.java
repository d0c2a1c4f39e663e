/*
 * Plain data holder for one message between a sending and a receiving user id, with its read
 * status and an open flag that starts false; it has no methods.
 */
package ir.cybero.Tracker.Models;

public class Message {
    public int id = 0;
    public int relation_id = 0;
    public int relation_type = 0;
    public String title = "";
    public String body = "";
    public long time_send = 0;
    public int user_id_get = 0;
    public int user_id_send = 0;
    public int is_read = 0;
    public int time_read = 0;
    public String data = "";
    public Boolean open = false;

}
