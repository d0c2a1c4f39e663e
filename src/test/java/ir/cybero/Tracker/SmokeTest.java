package ir.cybero.Tracker;

import static org.junit.Assert.*;

import android.widget.TextView;

import ir.cybero.Tracker.Activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PhoneRunner.class)
public class SmokeTest {
    @After
    public void end() {
        Phone.shutdown();
    }

    @Test
    public void launches() {
        Phone.delete(new java.io.File("/data/data/ir.cybero.Tracker"));
        Phone.device(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Phone.IMEI, ((TextView) a.findViewById(R.id.txt_imei)).getText().toString());
        assertTrue(Phone.waitFor(() -> Configs.get(2000).equals("1"), 5000));
        System.out.println(Phone.texts(a.getWindow().getDecorView()));
    }
}
