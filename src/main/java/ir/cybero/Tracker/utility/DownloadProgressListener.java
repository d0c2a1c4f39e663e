package ir.cybero.Tracker.utility;

public interface DownloadProgressListener {
    void SetPercent(int percent);
    void OnComplete(String filename);
}
