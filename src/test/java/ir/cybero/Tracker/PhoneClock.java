/*
 * Replaces SystemClock.sleep in the Robolectric sandbox so it blocks for the full real time,
 * sleeping again for whatever is left after each interrupt.
 */
package ir.cybero.Tracker;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** A phone's SystemClock.sleep: it waits for real (Robolectric's returns at once), ignoring interrupts. */
@Implements(SystemClock.class)
public class PhoneClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Restores the interrupt flag only after the whole wait, so callers still see it.
        if (interrupted) Thread.currentThread().interrupt();
    }
}
