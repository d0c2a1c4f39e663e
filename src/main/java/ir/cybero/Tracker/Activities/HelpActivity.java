/*
 * Shows the bundled help.html asset in a WebView with a transparent background, and sets
 * Configs.current_activity to this screen both on create and on resume.
 */
package ir.cybero.Tracker.Activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.R;

public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_layout);

        Configs.current_activity = this;

        WebView wv = findViewById(R.id.webview);

        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadUrl("file:///android_asset/html/help.html");


    }

    @Override
    public void onResume() {
        super.onResume();
        Configs.current_activity = this;
    }


}
