/*
 * Drives the app's options screen under Robolectric. Options are typed in and confirmed, then a
 * new main activity is built and the static settings are checked. The server list is opened and
 * extended, and a local server is started, inspected, stopped and started again on a free port.
 * Each screen is built from the intent its parent last started for a result. back hands the result
 * to the parent by hand.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import ix.com.WalkieTalkieServer.Party;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class VWOptionsDialogTest extends AppTest {
    /** Opens the screen that aFrom started last. */
    private <T extends Activity> T next(Activity aFrom, Class<T> aClass) {
        // Takes the last intent started for a result, checks that it targets aClass, and builds
        // that activity from the same intent.
        Intent intent = shadowOf(aFrom).getNextStartedActivityForResult().intent;
        assertEquals(aClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(aClass, intent).setup().get();
    }

    /** Hands the result of aScreen back to aTo, as the system does. */
    private void back(Activity aScreen, Activity aTo) {
        assertTrue(aScreen.isFinishing());
        // The screen must already be finishing. Its original intent, result code and result data
        // are delivered to aTo.
        shadowOf(aTo).receiveResult(aScreen.getIntent(), shadowOf(aScreen).getResultCode(), shadowOf(aScreen).getResultIntent());
    }

    private VWOptionsDialog openOptions() {
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_OPTIONS);
        return next(app, VWOptionsDialog.class);
    }

    private void type(Activity aScreen, int aId, String aText) {
        ((EditText) aScreen.findViewById(aId)).setText(aText);
    }

    @Test
    public void optionsAreAppliedAndKept() throws Exception {
        VWOptionsDialog options = openOptions();
        // The port field shows the port that AppTest stored in the preferences.
        assertEquals(String.valueOf(port), ((EditText) options.findViewById(R.id.EditText02)).getText().toString());
        type(options, R.id.EditText01, "localhost");
        type(options, R.id.EditText02, "9000");
        type(options, R.id.EditText03, "yankee");
        ((CheckBox) options.findViewById(R.id.CheckBox01)).setChecked(false);
        ((CheckBox) options.findViewById(R.id.CheckBox04)).setChecked(true);
        ((Spinner) options.findViewById(R.id.Spinner01)).setSelection(2);
        // Button03 confirms the dialog.
        options.findViewById(R.id.Button03).performClick();
        back(options, app);
        // The activity is rebuilt and the static fields are checked after it starts.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(VirtualWalkieTalkiePro.class).setup();
        app = controller.get();
        assertEquals("localhost", VirtualWalkieTalkiePro.mServerIP);
        assertEquals(9000, VirtualWalkieTalkiePro.mServerPort);
        assertEquals("yankee", VirtualWalkieTalkiePro.mNick);
        assertFalse(VirtualWalkieTalkiePro.mLocalBeep);
        assertTrue(VirtualWalkieTalkiePro.mUseCameraPTT);
        assertEquals(2, VirtualWalkieTalkiePro.mRogerBeepType);

        options = openOptions();
        type(options, R.id.EditText02, "abc");
        options.findViewById(R.id.Button03).performClick();
        back(options, app);
        // The unparsable port "abc" is not kept, and the port becomes 8575 rather than staying at
        // the earlier 9000.
        assertEquals(8575, VirtualWalkieTalkiePro.mServerPort);
    }

    @Test
    public void serverListOffersThisMachineAndAddedServers() throws Exception {
        VWOptionsDialog options = openOptions();
        options.findViewById(R.id.Button05).performClick();
        VWServerList list = next(options, VWServerList.class);
        ListView rows = (ListView) list.findViewById(R.id.ListView91);
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("127.0.0.1:"));
        list.findViewById(R.id.Button03).performClick();
        VWAddServerDialog add = next(list, VWAddServerDialog.class);
        type(add, R.id.EditText01, "localhost");
        type(add, R.id.EditText02, "9001");
        type(add, R.id.EditText03, "club");
        // Confirms the new entry with its host, port and name.
        add.findViewById(R.id.Button03).performClick();
        back(add, list);

        // The list is rebuilt from its own intent so that the added server shows as row 1, in the
        // form "host:port name".
        list = Robolectric.buildActivity(VWServerList.class, list.getIntent()).setup().get();
        rows = (ListView) list.findViewById(R.id.ListView91);
        assertEquals("localhost:9001 club", rows.getAdapter().getItem(1));
        // Clicking that row returns its host and port, which fill the options' host and port
        // fields.
        shadowOf(rows).performItemClick(1);
        back(list, options);
        assertEquals("localhost", ((EditText) options.findViewById(R.id.EditText01)).getText().toString());
        assertEquals("9001", ((EditText) options.findViewById(R.id.EditText02)).getText().toString());
    }

    @Test
    public void localServerStartsShowsStopsAndStartsAgain() throws Exception {
        // A free port for the app's own server, separate from the relay that AppTest started.
        int local = Party.freePort();
        VWOptionsDialog options = openOptions();
        type(options, R.id.EditText02, String.valueOf(local));
        // Button01 starts a server on the typed port, and the greeting confirms that it is
        // listening.
        options.findViewById(R.id.Button01).performClick();
        assertEquals("NICK?", Party.greeting(local));
        // Button06 shows a dialog with the port and a user count of 0/500.
        options.findViewById(R.id.Button06).performClick();
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.startsWith("Server running on port: " + local + "\nConnected Users: 0/500"));
        options.findViewById(R.id.Button05).performClick();
        ListView rows = (ListView) next(options, VWServerList.class).findViewById(R.id.ListView91);
        // With the local server running, the list's first row names its port and marks it as this
        // machine.
        assertEquals("127.0.0.1:" + local + " this machine", rows.getAdapter().getItem(0));

        // After Button02, binding the port is retried every 10 ms, for up to 200 tries, until it
        // has been released.
        options.findViewById(R.id.Button02).performClick();
        ServerSocket free = null;
        for (int i = 0; i < 200 && free == null; i++) {
            try { free = new ServerSocket(local); } catch (java.net.BindException e) { Thread.sleep(10); }
        }
        free.close();
        // Idling runs any work the stop posted before the server is started again.
        ShadowLooper.idleMainLooper();
        options.findViewById(R.id.Button01).performClick();
        assertEquals("NICK?", Party.greeting(local));
        // The second server is stopped so that it does not outlive the test.
        options.findViewById(R.id.Button02).performClick();
    }
}
