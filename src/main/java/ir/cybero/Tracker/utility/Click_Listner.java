package ir.cybero.Tracker.utility;

public interface Click_Listner {
    void ok();
    void cancel();
}
