package ir.cybero.Tracker.utility;

import ir.cybero.Tracker.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    public static void download(final String downloadPath, final String filepath, final DownloadProgressListener listener) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(downloadPath);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.connect();

                    int fileLength = conn.getContentLength();
                    File f = new File(filepath);
                    // Skip the download when a file of the same size already exists; it is then
                    // handed to the listener as complete.
                    if (f.length() != fileLength)
                        f.delete();
                    else {
                        if (listener != null)
                            Configs.handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    listener.OnComplete(filepath);
                                }
                            });
                        return;
                    }

                    FileOutputStream fos = new FileOutputStream(filepath);
                    InputStream is = conn.getInputStream();
                    byte[] buffer = new byte[512];
                    int read = 0;
                    int downloaded = 0;
                    while ((read = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                        downloaded += read;
                        final int percent = fileLength > 0 ? (int) (downloaded * 100L / fileLength) : 0;
                        if (listener != null)
                            Configs.handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    listener.SetPercent(percent);
                                }
                            });
                    }
                    fos.close();
                    if (listener != null)
                        Configs.handler.post(new Runnable() {
                            @Override
                            public void run() {

                                listener.OnComplete(filepath);
                            }
                        });

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }
}
