/*
 * Tests the relay server over loopback sockets. setUp starts a fresh server on a free port and
 * tearDown stops it together with every connection it still holds. Each test drives the server
 * through Party clients or raw sockets speaking the line protocol. Together they cover start-up
 * through main (in this JVM and as a child process), the data and control handshakes and their
 * refusals, the control commands, relaying within a channel and privacy key, and the cleanup of
 * unfinished or half-closed connections.
 */
package ix.com.WalkieTalkieServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WalkieTalkieServerTest {
    private WalkieTalkieServerThread mServer;
    private int mPort;

    @Before
    public void setUp() throws Exception {
        mServer = Party.startServer();
        // The port is read back from the listening socket because startServer picks it internally
        // from Party.freePort.
        mPort = mServer.mServerSocket.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        Party.stopServer(mServer);
    }

    private BufferedReader reader(Socket aSocket) throws Exception {
        return new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
    }

    @Test
    public void mainStartsOnThePortGiven() throws Exception {
        int port = Party.freePort();
        WalkieTalkieServer.main(new String[] { String.valueOf(port) });
        assertEquals("NICK?", Party.greeting(port));
        // main returns without handing over its server thread, so that thread is found among all
        // live threads. Any WalkieTalkieServerThread other than mServer must be the one main
        // started. mServer is skipped because tearDown stops it.
        for (Thread t : Thread.getAllStackTraces().keySet()) { // its timer would free the channels of later tests too
            if (t instanceof WalkieTalkieServerThread && t != mServer) Party.stopServer((WalkieTalkieServerThread) t);
        }
    }

    /**
     * Runs the server's main in a separate JVM on this test's class path, with stderr merged into
     * stdout. When aWaitForExit is false, the process is destroyed as soon as the start marker is
     * seen or its output ends. When it is true, the rest of the output is read, the process must
     * exit within ten seconds, and "exit N" is appended.
     */
    private String runMain(String aArgument, boolean aWaitForExit) throws Exception {
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "ix.com.WalkieTalkieServer.WalkieTalkieServer", aArgument).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder text = new StringBuilder();
        // Reading stops at the first line containing "Starting server", and that marker line
        // itself is not kept in the text.
        for (String line; (line = out.readLine()) != null && !line.contains("Starting server"); ) text.append(line).append('\n');
        if (aWaitForExit) {
            for (String line; (line = out.readLine()) != null; ) text.append(line).append('\n');
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            text.append("exit ").append(process.exitValue());
        }
        process.destroy();
        return text.toString();
    }

    @Test
    public void wrongOrBusyPortArgument() throws Exception {
        // Only the output before the start marker is checked here.
        assertTrue(runMain("abc", false).contains("ERROR: wrong port format, only numbers allowed\n"));
        // mPort is already bound by mServer from setUp, so the child cannot listen on it. It must
        // report this and end with exit status 255.
        String busy = runMain(String.valueOf(mPort), true);
        assertTrue(busy, busy.contains("Could not listen on port " + mPort) && busy.endsWith("exit 255"));
    }

    @Test
    public void dataHandshakeGivesTheConnectionId() throws Exception {
        Socket socket = new Socket("127.0.0.1", mPort);
        // Type "1" makes this a data connection, and the third line the server sends after the
        // nick and type is the connection id.
        String id = Party.handshake(reader(socket), socket, "alice", "1");
        assertTrue(id, Long.parseLong(id) > 0);
        socket.close();
    }

    /**
     * Connects and reads the greeting, then sends aNick. For each entry of aLines it reads one
     * server line and answers with that entry, discarding the prompt. It returns the line after
     * the last answer, which is the server's verdict. For example, refusal("bob", "3") reads the
     * greeting, sends bob, reads the type prompt, sends 3 and returns the error.
     */
    private String refusal(String aNick, String... aLines) throws Exception {
        Socket socket = new Socket("127.0.0.1", mPort);
        BufferedReader in = reader(socket);
        in.readLine();
        Party.say(socket, aNick);
        String reply = null;
        for (String line : aLines) {
            reply = in.readLine();
            Party.say(socket, line);
        }
        reply = in.readLine();
        socket.close();
        return reply;
    }

    @Test
    public void controlHandshakeRefusals() throws Exception {
        Party alice = new Party(mPort, "alice", 0);
        // The empty nick is refused straight after it is sent, so no further lines are needed.
        assertEquals("ERROR NICK NOT ALLOWED BYE", refusal(""));
        assertEquals("ERROR NO SUCH CONNECTION TYPE BYE", refusal("bob", "3"));
        String claim = "ERROR NO SUCH CONNECTION TO CONTROL BYE";
        // Each claim is a type "2" control handshake naming an id. The server refuses it when the
        // nick differs from the data connection's, when that connection already has a controller
        // (the Party constructor made one for alice), when the id is unknown, or when it is not a
        // number.
        assertEquals("another callsign", claim, refusal("bob", "2", String.valueOf(alice.id)));
        assertEquals("a second controller", claim, refusal("alice", "2", String.valueOf(alice.id)));
        assertEquals("no such id", claim, refusal("alice", "2", "999999"));
        assertEquals("not a number", claim, refusal("alice", "2", "x"));
        alice.close();
    }

    @Test
    public void refusedClaimLeavesTheClaimedClientAsItWas() throws Exception {
        Party victor = new Party(mPort, "victor", 3);
        Party wendy = new Party(mPort, "wendy", 3);
        // mallory tries to take control of victor's data connection.
        assertEquals("ERROR NO SUCH CONNECTION TO CONTROL BYE", refusal("mallory", "2", String.valueOf(victor.id)));
        // The 200 ms pause lets that cleanup pass finish before victor is checked.
        new Socket("127.0.0.1", mPort).close(); // the next connection cleans up
        Thread.sleep(200);
        // victor's data still reaches wendy and his control connection still answers, which shows
        // the refused claim detached nothing.
        victor.send(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, wendy.awaitBytes(3));
        assertEquals("OK", victor.command("setchannel 3"));
        victor.close();
        wendy.close();
    }

    @Test
    public void controlCommands() throws Exception {
        Party alice = new Party(mPort, "alice", 5);
        Party bob = new Party(mPort, "bob", 5);
        // Both 0 and 41 are rejected as channel numbers, as are a non-numeric channel and a
        // missing country code.
        assertEquals("ERROR COMMAND PARAMETER WRONG", alice.command("setchannel 0"));
        assertEquals("ERROR COMMAND PARAMETER WRONG", alice.command("setchannel 41"));
        assertEquals("ERROR COMMAND PARAMETER WRONG", alice.command("getnextoccupiedchannel x"));
        assertEquals("ERROR COMMAND PARAMETER WRONG", alice.command("setmycountrycode"));
        assertEquals("ERROR COMMAND UNKNOWN", alice.command("hello"));
        assertEquals("OK", alice.command("setmycountrycode DE"));
        assertEquals("OK", alice.command("setmycountryname United Kingdom"));
        assertEquals("OK", alice.command("setmyprivacykey k1"));
        assertEquals("OK", bob.command("setmyprivacykey k1"));
        // Each user line has the form id ### nick ### country code ### country name ### flag. bob
        // set no country, which gives the empty fields. The flag is 2 on both lines while both
        // share key k1. On bob's line it becomes 1 after he switches to k2 and 0 after he clears
        // his key.
        assertEquals(Arrays.asList(alice.id + " ### alice ### DE ### United Kingdom ### 2", bob.id + " ### bob ###  ###  ### 2"),
                alice.users(5));
        assertEquals("OK", bob.command("setmyprivacykey k2"));
        assertTrue(alice.users(5).get(1).endsWith(" ### 1"));
        assertEquals("OK", bob.command("setmyprivacykey"));
        assertTrue(alice.users(5).get(1).endsWith(" ### 0"));

        Party carol = new Party(mPort, "carol", 9);
        String next = null;
        // carol's byte marks channel 9 as active, so the next occupied channel after 8 should be
        // 9. Up to three tries cover a clear that falls between the send and the query.
        for (int i = 0; i < 3 && !"9".equals(next); i++) { // active flags are cleared every two seconds
            carol.send(new byte[] { 1 });
            Thread.sleep(50);
            next = alice.command("getnextoccupiedchannel 8");
        }
        assertEquals("9", next);

        // The invite arrives on bob's data connection between ###SOI### and ###EOI###. It carries
        // alice's id, nick and country code, bob's id, and alice's key k1.
        assertEquals("OK", alice.command("sendinvite " + bob.id));
        String invite = "###SOI###" + alice.id + " ### alice ### DE ### " + bob.id + " ### k1###EOI###\n";
        assertEquals(invite, new String(bob.awaitBytes(invite.length())));
        assertEquals("ERROR USER NOT REACHABLE", alice.command("sendinvite 999999"));
        alice.close();
        bob.close();
        carol.close();
    }

    @Test
    public void audioIsRelayedWithinChannelAndKey() throws Exception {
        // alice, bob and dave share channel 3, but dave's key differs; carol is in channel 4.
        Party alice = new Party(mPort, "alice", 3);
        Party bob = new Party(mPort, "bob", 3);
        Party carol = new Party(mPort, "carol", 4);
        Party dave = new Party(mPort, "dave", 3);
        dave.command("setmyprivacykey secret");
        alice.send(new byte[] { 7, 8 });
        assertArrayEquals(new byte[] { 7, 8 }, bob.awaitBytes(2));
        // For 300 ms alice keeps transmitting, and on the thousandth round bob tries to send too.
        // After a 100 ms settle, alice must have received neither bob's byte nor her own, carol
        // nothing from another channel, and dave nothing under another key.
        long end = System.currentTimeMillis() + 300;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            alice.send(new byte[] { 7 }); // alice holds the channel, which the server frees every 500 ms
            if (i == 1000) bob.send(new byte[] { 9 });
        }
        Thread.sleep(100);
        assertEquals(0, alice.received().length);
        assertEquals(0, carol.received().length);
        assertEquals(0, dave.received().length);
        alice.close();
        bob.close();
        carol.close();
        dave.close();
    }

    @Test
    public void unfinishedAndClosedConnectionsAreCleanedUp() throws Exception {
        // idle connects but never answers the greeting, so its handshake stays unfinished.
        Socket idle = new Socket("127.0.0.1", mPort);
        Party alice = new Party(mPort, "alice", 3);
        List<ConnectionThread> connections = WalkieTalkieServerThread.connections;
        // The first entry is idle's server-side connection. Moving its start time back by more
        // than HANDSHAKETIMEOUT makes it overdue for the direct cleanUnhandled call below.
        connections.get(0).mConnectionEstablishedTime -= WalkieTalkieServerThread.HANDSHAKETIMEOUT + 1;
        // Closing only alice's data socket leaves her control socket open but without its partner.
        alice.data.close();
        Thread.sleep(200);
        WalkieTalkieServerThread.cleanUnhandled();
        // Read timeouts turn a server that never closes into a failure after five seconds instead
        // of a hung test.
        idle.setSoTimeout(5000);
        alice.control.setSoTimeout(5000);
        BufferedReader idleIn = reader(idle);
        // idle still got its greeting, and the null reads show the server closed both idle and
        // alice's orphaned control connection.
        assertEquals("NICK?", idleIn.readLine());
        assertNull(idleIn.readLine());
        assertNull(reader(alice.control).readLine());
        idle.close();
    }
}
