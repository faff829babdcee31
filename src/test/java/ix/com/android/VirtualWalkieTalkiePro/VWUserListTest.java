/*
 * Tests the user-list dialog and the private-invite flow against live relay-server clients. Each
 * test powers the app on and connects one or two Party clients that set their country and privacy
 * key by server command. It then either reads rows from the dialog's adapter or trades invites
 * with the app. Privacy is proven by sound: Party clients send tone packets, and the pitch found
 * in the app's played buffer shows which sender got through.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ix.com.WalkieTalkieServer.Party;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VWUserListTest extends AppTest {
    /**
     * Kept as a field so invitedByBob can reach the client made in the test body, so each test
     * must assign it before calling that helper.
     */
    private Party bob;

    /**
     * The third argument is the channel, matching the users(1) query used later. A key such as k1
     * makes the row show a red lock, while an empty key is the case where tapping the row sends an
     * invite.
     */
    private Party join(String aNick, String aKey) throws Exception {
        Party party = new Party(port, aNick, 1);
        party.command("setmycountrycode DE");
        party.command("setmycountryname Germany");
        party.command("setmyprivacykey " + aKey);
        return party;
    }

    private ListView openUsers() throws Exception {
        // The dialog does not appear at once after the menu click, so the helper polls for it
        // before looking up its list view.
        shadowOf(app).clickMenuItem(VirtualWalkieTalkiePro.MENU_USERS);
        until(() -> ShadowDialog.getLatestDialog() != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView91);
    }

    /**
     * Reads the resource id the drawable was built from, so a row can be compared with R.drawable
     * constants instead of images.
     */
    private int resource(View aRow, int aImage) {
        return shadowOf(((ImageView) aRow.findViewById(aImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void usersAreListedWithCountryAndPrivacy() throws Exception {
        powerOn();
        bob = join("bob", "k1");
        ListView users = openUsers();
        // Two rows: the app itself first, then bob.
        assertEquals(2, users.getAdapter().getCount());
        View me = users.getAdapter().getView(0, null, users);
        assertEquals("zulu", ((TextView) me.findViewById(R.id.TextView01)).getText().toString());
        // The app's own row hides the lock image.
        assertEquals(View.INVISIBLE, me.findViewById(R.id.ImageView02).getVisibility());
        View row = users.getAdapter().getView(1, null, users);
        assertEquals("bob", ((TextView) row.findViewById(R.id.TextView01)).getText().toString());
        assertEquals("Germany", ((TextView) row.findViewById(R.id.TextView02)).getText().toString());
        assertEquals(R.drawable.xflag_de, resource(row, R.id.ImageView01));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ImageView02).getVisibility());
        assertEquals(R.drawable.locker_red, resource(row, R.id.ImageView02));
        bob.close();
    }

    @Test
    public void tapInvitesThenLockGoesBackToPublic() throws Exception {
        powerOn();
        bob = join("bob", "");
        // Row 1 is bob, since row 0 is the app itself.
        shadowOf(openUsers()).performItemClick(1);
        until(() -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("01 PRIVATE", VirtualWalkieTalkiePro.mDisplayText);
        // The lock on the main screen turns green while a private session is active.
        assertEquals(R.drawable.locker_green, resource(app.findViewById(R.id.LinearLayout_Main), R.id.ImageView02));
        String invite = new String(bob.awaitBytes(30));
        // The invite begins with the app's connection id and callsign and ends with bob's id and a
        // hex value inside framing markers.
        assertTrue(invite, invite.startsWith("###SOI###" + VirtualWalkieTalkiePro.mDataConnectionID + " ### zulu ### "));
        assertTrue(invite, invite.matches(".* ### " + bob.id + " ### [0-9a-f]+###EOI###\n"));

        // Tapping the main-screen lock leaves the private session. The server then reports the
        // app's entry ending in 0, the same trailing field that a freshly powered-on app has.
        click(R.id.ImageView02);
        assertEquals("01 ON", VirtualWalkieTalkiePro.mDisplayText);
        until(() -> bob.users(1).get(0).endsWith(" ### 0"));
        bob.close();
    }

    private AlertDialog invitedByBob() throws Exception {
        // The server answers OK when it accepts bob's invite addressed to the app's connection id.
        assertEquals("OK", bob.command("sendinvite " + VirtualWalkieTalkiePro.mDataConnectionID));
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf(VirtualWalkieTalkiePro.soundPool).wasResourcePlayed(R.raw.invite));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message starts with the inviter's callsign.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("bob"));
        return dialog;
    }

    private void talk(Party aParty, double aFrequency) throws Exception {
        // Sends four tone packets from the party's own id, with a fixed sender name and country.
        for (int i = 0; i < 4; i++) aParty.send(Sound.packet(aParty.id, "someone", "DE", Sound.tone(aFrequency, 1024, 8000)));
    }

    @Test
    public void acceptedInviteTalksPrivately() throws Exception {
        powerOn();
        bob = join("bob", "k1");
        Party carol = join("carol", "");
        invitedByBob().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the display shows private and the pending-invite flag has
        // cleared.
        until(() -> "01 PRIVATE".equals(VirtualWalkieTalkiePro.mDisplayText) && !VirtualWalkieTalkiePro.mIncInvite);
        Thread.sleep(300);
        talk(carol, 880);
        Thread.sleep(1000);
        // carol is outside the private session, so none of her 880 Hz tone reaches the speaker.
        assertEquals(0, played.size());
        talk(bob, 660);
        until(() -> played.size() >= 4096);
        // Only bob's 660 Hz tone is heard, within 30 Hz.
        assertEquals(660, Sound.pitch(played.toByteArray()), 30);
        bob.close();
        carol.close();
    }

    @Test
    public void declinedInviteStaysPublic() throws Exception {
        powerOn();
        bob = join("bob", "k1");
        Party carol = join("carol", "");
        invitedByBob().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> !VirtualWalkieTalkiePro.mIncInvite);
        // Clears the dialog record so that the null check below proves no new dialog opened.
        ShadowDialog.reset();
        talk(carol, 880);
        until(() -> played.size() >= 4096);
        assertEquals("01 ON", VirtualWalkieTalkiePro.mDisplayText);
        assertEquals(null, ShadowDialog.getLatestDialog());
        carol.close();
        bob.close();
    }
}
