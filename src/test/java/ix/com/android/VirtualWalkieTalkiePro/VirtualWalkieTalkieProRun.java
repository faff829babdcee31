package ix.com.android.VirtualWalkieTalkiePro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: starts the app in its host, Robolectric, against the relay server on this machine
 * at -Dserver.port (8575), powers it on with the callsign -Dcallsign (android) for -Dseconds (30)
 * and prints the display and the last sender heard every second.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualWalkieTalkieProRun {
    @Test
    public void run() throws Exception {
        // Written and committed before setup so the activity reads this port and callsign when it
        // is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putInt("mServerPort", Integer.getInteger("server.port", 8575))
                .putString("mNick", System.getProperty("callsign", "android")).commit();
        ActivityController<VirtualWalkieTalkiePro> controller = Robolectric.buildActivity(VirtualWalkieTalkiePro.class).setup();
        VirtualWalkieTalkiePro app = controller.get();
        System.out.println("display: " + VirtualWalkieTalkiePro.mDisplayText);
        app.findViewById(R.id.Button01).performClick();
        // Four rounds of 250 ms per requested second.
        for (int i = 0; i < 4 * Integer.getInteger("seconds", 30); i++) {
            // Runs the main looper for 250 ms of virtual time, then sleeps the same in real time
            // so network threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
            // Every fourth round, so about once per second.
            if (i % 4 == 0) {
                System.out.println("display: " + VirtualWalkieTalkiePro.mDisplayText + ", id "
                        + VirtualWalkieTalkiePro.mDataConnectionID + ", last sender: "
                        + ((TextView) app.findViewById(R.id.TextView05)).getText());
            }
        }
        // Tears the activity down so the last line shows the display after shutdown.
        controller.pause().stop().destroy();
        System.out.println("display: " + VirtualWalkieTalkiePro.mDisplayText);
    }
}
