/*
 * Robolectric checks of MainActivity's status text. launch() opens the activity through the
 * package's launcher intent, which also proves that the launcher resolves to MainActivity, and
 * returns the status TextView. The tests read that view as it first appears and after each
 * PlayerService status broadcast is delivered.
 */
package com.nortarix.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TextView launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so onCreate has already registered the receiver
        // before any test broadcasts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return activity.findViewById(R.id.player_status);
    }

    @Test
    public void launchesFromTheLauncher() {
        assertEquals("Radio Player", app.getString(R.string.app_name));
        assertEquals("Stopped", launch().getText().toString());
    }

    @Test
    public void showsEachStatusThatPlayerServiceBroadcasts() {
        TextView status = launch();
        // Each pair is a broadcast message and the text it must show. The list starts away from
        // the initial "Stopped", so every step has to change the text.
        String[][] shown = {{"playerstarted", "Playing"}, {"error", "The stream could not be played."}, {"playerstopped", "Stopped"}};
        for (String[] messageAndText : shown) {
            app.sendBroadcast(new Intent(PlayerService.PLAYERSERVICE_RESULT).putExtra("PLAYERSERVICE_MESSAGE", messageAndText[0]));
            // Registered receivers run on the main looper. Without idling it, the assertion would
            // still see the previous status.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(messageAndText[1], status.getText().toString());
        }
    }
}
