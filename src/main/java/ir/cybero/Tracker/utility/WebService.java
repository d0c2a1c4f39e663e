package ir.cybero.Tracker.utility;

import ir.cybero.Tracker.Configs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class WebService {
    public static String read_url(String[] keys, String[] values) {
        String data = "";
        BufferedReader reader = null;
        try {

            if (keys.length > 0) {
                data += URLEncoder.encode(keys[0], "UTF-8") + "=" + URLEncoder.encode(values[0], "UTF-8");
                for (int i = 1; i < keys.length; i++) {
                    data += "&" + URLEncoder.encode(keys[i], "UTF-8") + "=" + URLEncoder.encode(values[i], "UTF-8");
                }
            }
            // Send data
            URL url = new URL(Configs.BASE_URL);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            // Get the response
            StringBuilder sb = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
