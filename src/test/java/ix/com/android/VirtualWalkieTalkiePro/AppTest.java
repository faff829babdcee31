/*
 * Base for Robolectric tests of the app against a real relay server. Before each test it routes
 * the shadow audio recorder to a scripted Microphone, collects every audio-track write into
 * played, starts a server, stores its port and the nick "zulu" in the "settings" preferences, and
 * launches the main activity. After each test it tears these down again. Subclasses use until and
 * idle to advance the main looper together with wall-clock time, click and touch to drive views,
 * and powerOn to connect.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import ix.com.WalkieTalkieServer.Party;
import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The app, started as its launcher does, against a relay server on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected WalkieTalkieServerThread server;
    protected int port;
    protected ActivityController<VirtualWalkieTalkiePro> controller;
    protected VirtualWalkieTalkiePro app;
    /**
     * A test can change the tone's frequency, amplitude or error while the app is recording.
     */
    protected final Sound.Microphone mic = new Sound.Microphone();
    /** What the app played. */
    protected final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called for each write to a shadow audio track. It appends under played's monitor, so readers
     * of played should take the same lock.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, bytes, format) -> {
        synchronized (played) { played.write(bytes, 0, bytes.length); }
    };

    @Before
    public void startApp() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> mic);
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        server = Party.startServer();
        port = WalkieTalkieServerThread.mPort;
        // The port and nick are committed before the activity is built, so they are already stored
        // when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putInt("mServerPort", port).putString("mNick", "zulu").commit();
        controller = Robolectric.buildActivity(VirtualWalkieTalkiePro.class).setup();
        app = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        // The data listener is registered statically on ShadowAudioTrack, so it is removed here to
        // keep later tests from writing into this played.
        controller.pause().stop().destroy();
        Party.stopServer(server);
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
    }

    /** Runs the main looper, with the clock, until aCondition holds; ten seconds at most. */
    protected void until(Callable<Boolean> aCondition) throws Exception {
        // Each round advances the looper's clock by 50 ms and sleeps 20 ms of real time so network
        // threads can progress. After 500 rounds the final assertion fails if the condition still
        // does not hold.
        for (int i = 0; i < 500 && !aCondition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(aCondition.call());
    }

    /** Runs the main looper, with the clock, for about aMillis. */
    protected void idle(long aMillis) throws Exception {
        // Rounds of 50 ms each. For example, aMillis 120 runs three rounds, covering 150 ms on
        // both clocks.
        for (long i = 0; i < aMillis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    protected void click(int aId) {
        app.findViewById(aId).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void powerOn() throws Exception {
        click(R.id.Button01);
        // After clicking Button01, waits until the static mConnected flag is set.
        until(() -> VirtualWalkieTalkiePro.mConnected);
    }

    /** Presses (ACTION_DOWN) or releases (ACTION_UP) the push-to-talk area. */
    protected void touch(int aAction) {
        long now = SystemClock.uptimeMillis();
        // A single event at (10, 10) inside the view, with its down time and event time both set
        // to now.
        app.findViewById(R.id.SurfaceView03).dispatchTouchEvent(MotionEvent.obtain(now, now, aAction, 10, 10, 0));
    }
}
