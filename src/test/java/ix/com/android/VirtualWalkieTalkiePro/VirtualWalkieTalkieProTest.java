/*
 * Exercises the main screen end to end: power, talking, receiving, channel change, scan, VOX,
 * camera key, server loss and the menu. Each test powers the app on through the test base and
 * usually joins a Party client to the relay server. It then watches the app through the client's
 * received bytes and user list, or through the static display text, wake lock, sound pool and
 * played buffer. Outgoing audio is recognised by pitch: the simulated microphone yields about 440
 * Hz and the roger beep about 1000 Hz.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ix.com.WalkieTalkieServer.Party;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class VirtualWalkieTalkieProTest extends AppTest {
    /**
     * Builds the entry the server lists for the app. It holds the connection id, the callsign, the
     * default locale's country code and display name, and a trailing 0.
     */
    private String me() {
        return VirtualWalkieTalkiePro.mDataConnectionID + " ### zulu ### " + Locale.getDefault().getCountry()
                + " ### " + Locale.getDefault().getDisplayCountry() + " ### 0";
    }

    @Test
    public void startsOffThenPowersOnAndOff() throws Exception {
        // The app starts powered off, before any click.
        assertEquals("01 OFF", VirtualWalkieTalkiePro.mDisplayText);
        powerOn();
        assertEquals("01 ON", VirtualWalkieTalkiePro.mDisplayText);
        // Powering on holds a wake lock, and powering off releases it again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Party bob = new Party(port, "bob", 1);
        String me = me();
        assertTrue(bob.users(1).toString(), bob.users(1).contains(me));
        click(R.id.Button01);
        assertEquals("01 OFF", VirtualWalkieTalkiePro.mDisplayText);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The server removes the app's entry only after a delay, so the test polls instead of
        // asserting at once.
        until(() -> !bob.users(1).contains(me));
        bob.close();
    }

    @Test
    public void noServerLeavesPowerOff() throws Exception {
        // With the server stopped first, the power click cannot connect, so power drops back off
        // and the display names the cause.
        Party.stopServer(server);
        click(R.id.Button01);
        until(() -> !VirtualWalkieTalkiePro.mPowerOn);
        assertEquals("01 NO SERVER", VirtualWalkieTalkiePro.mDisplayText);
    }

    @Test
    public void talkSendsTheSoundThenTheRogerBeep() throws Exception {
        powerOn();
        Party bob = new Party(port, "bob", 1);
        touch(MotionEvent.ACTION_DOWN);
        // The client must see this header first: connection id, callsign and country inside
        // framing markers. It is read as ISO-8859-1 so each audio byte maps to one character.
        String preheader = "###SOH###" + VirtualWalkieTalkiePro.mDataConnectionID + " ### zulu ### "
                + Locale.getDefault().getCountry() + "###EOH###";
        assertTrue(new String(bob.awaitBytes(3000), "ISO-8859-1").startsWith(preheader));
        // The first audio packet carries the microphone tone.
        assertEquals(440, Sound.pitch(Sound.packets(bob.received()).get(0)), 30);
        touch(MotionEvent.ACTION_UP);
        // Releasing the button plays the roger beep locally, and the last packet sent holds it
        // too, at about 1000 Hz.
        assertTrue(shadowOf(VirtualWalkieTalkiePro.soundPool).wasResourcePlayed(R.raw.roger_beep));
        Thread.sleep(1000);
        List<byte[]> packets = Sound.packets(bob.received());
        assertEquals(1000, Sound.pitch(packets.get(packets.size() - 1)), 30);
        bob.close();
    }

    @Test
    public void aFailingRecorderSendsNothing() throws Exception {
        // When the recorder reports an error, no bytes at all reach the server, not even the
        // header.
        mic.error = AudioRecord.ERROR_DEAD_OBJECT;
        powerOn();
        Party bob = new Party(port, "bob", 1);
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(1000);
        touch(MotionEvent.ACTION_UP);
        Thread.sleep(500);
        assertEquals(0, bob.received().length);
        bob.close();
    }

    @Test
    public void receivedPacketsArePlayedWithTheSender() throws Exception {
        powerOn();
        Party bob = new Party(port, "bob", 1);
        for (int i = 0; i < 6; i++) bob.send(Sound.packet(bob.id, "bob", "DE", Sound.tone(660, 1024, 8000)));
        until(() -> played.size() >= 4096);
        assertEquals(660, Sound.pitch(played.toByteArray()), 30);
        // The sender name and country inside the packet drive the last-sender label and the flag
        // image.
        assertEquals("bob", ((TextView) app.findViewById(R.id.TextView05)).getText().toString());
        ImageView flag = (ImageView) app.findViewById(R.id.ImageView01);
        assertEquals(R.drawable.xflag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        bob.close();
    }

    @Test
    public void channelMovesOnTheServer() throws Exception {
        powerOn();
        SeekBar channel = (SeekBar) app.findViewById(R.id.SeekBar01);
        // One step right on the seek bar moves to channel 2 and plays the click.
        channel.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("02 ON", VirtualWalkieTalkiePro.mDisplayText);
        assertTrue(shadowOf(VirtualWalkieTalkiePro.soundPool).wasResourcePlayed(R.raw.channel_click));
        // The test waits for the switch to finish, so that bob joining channel 2 finds the app
        // already listed there.
        until(() -> !VirtualWalkieTalkiePro.mChannelSwitched);
        Party bob = new Party(port, "bob", 2);
        assertTrue(bob.users(2).toString().contains(" ### zulu ### "));
        bob.close();
    }

    @Test
    public void scanStopsOnTheActiveChannel() throws Exception {
        powerOn();
        Party bob = new Party(port, "bob", 7);
        // Keeps channel 7 busy every 150 ms. The empty catch is how the loop ends once the thread
        // is interrupted.
        Thread talker = new Thread(() -> {
            try {
                while (true) {
                    bob.send(Sound.packet(bob.id, "bob", "DE", Sound.tone(660, 1024, 8000)));
                    Thread.sleep(150);
                }
            } catch (Exception e) {}
        });
        talker.start();
        click(R.id.Button02);
        assertEquals("01 SCAN", VirtualWalkieTalkiePro.mDisplayText);
        // Scan moves off channel 1 and settles on the busy channel 7.
        until(() -> VirtualWalkieTalkiePro.mDisplayText.equals("07 SCAN"));
        click(R.id.Button02);
        // A second click stops the scan and stays on the channel it found.
        assertEquals("07 ON", VirtualWalkieTalkiePro.mDisplayText);
        talker.interrupt();
        bob.close();
    }

    @Test
    public void voxSendsLoudSoundAndNotSilence() throws Exception {
        // The microphone starts silent, so VOX must send nothing during the first two seconds.
        mic.amplitude = 0;
        powerOn();
        Party bob = new Party(port, "bob", 1);
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_VOX);
        Thread.sleep(2000);
        assertEquals(0, bob.received().length);
        // Raising the level makes VOX transmit the 440 Hz tone.
        mic.amplitude = 8000;
        assertEquals(440, Sound.pitch(Sound.packets(bob.awaitBytes(3000)).get(0)), 30);
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_VOX);
        Thread.sleep(500);
        // After VOX is turned off and given time to settle, the received count must stop growing.
        int sent = bob.received().length;
        Thread.sleep(1000);
        assertEquals(sent, bob.received().length);
        bob.close();
    }

    @Test
    public void cameraKeyTalksOnlyWhenSet() throws Exception {
        powerOn();
        Party bob = new Party(port, "bob", 1);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        Thread.sleep(1000);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        assertEquals(0, bob.received().length);
        // The camera key is ignored until this flag is set, which is why the first press sent
        // nothing.
        VirtualWalkieTalkiePro.mUseCameraPTT = true;
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals(440, Sound.pitch(Sound.packets(bob.awaitBytes(3000)).get(0)), 30);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        bob.close();
    }

    @Test
    public void serverLossPowersOff() throws Exception {
        powerOn();
        Party.stopServer(server);
        // Losing the server while powered on turns power off and shows a separate message from the
        // no-server case.
        until(() -> !VirtualWalkieTalkiePro.mPowerOn);
        assertEquals("01 CONNECTION LOST", VirtualWalkieTalkiePro.mDisplayText);
    }

    @Test
    public void aboutThenExit() throws Exception {
        powerOn();
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_ABOUT);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.about), shadowOf(about).getMessage().toString());
        // Exit both powers off and finishes the activity.
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_EXIT);
        assertFalse(VirtualWalkieTalkiePro.mPowerOn);
        assertTrue(app.isFinishing());
    }
}
