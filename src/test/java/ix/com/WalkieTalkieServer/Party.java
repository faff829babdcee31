package ix.com.WalkieTalkieServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A client on plain sockets that speaks the relay protocol, and the server it talks to. */
public class Party {
    public Socket data;
    public Socket control;
    public long id;
    private BufferedReader mControlIn;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    /**
     * Port 0 makes the system pick a free port; the probe is closed before returning so that the
     * server can bind the same number.
     */
    public static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        probe.close();
        return probe.getLocalPort();
    }

    /** The first line of a server that is starting on aPort; five seconds at most. */
    public static String greeting(int aPort) throws Exception {
        // 500 attempts 10 ms apart give the five seconds; only a refused connection is retried,
        // any other failure ends the wait at once.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", aPort)) {
                return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } catch (java.net.ConnectException e) {
                if (i == 500) throw e;
                Thread.sleep(10);
            }
        }
    }

    /** Starts a server on a free port of 127.0.0.1 and waits until it listens. */
    public static WalkieTalkieServerThread startServer() throws Exception {
        WalkieTalkieServerThread server = new WalkieTalkieServerThread();
        server.setPort(freePort());
        server.start();
        while (server.mServerSocket == null) Thread.sleep(10);
        return server;
    }

    /** Stops the server and ends every connection it still has. */
    public static void stopServer(WalkieTalkieServerThread aServer) throws Exception {
        aServer.requestStopAndQuit();
        aServer.join(2000); // the socket closes for good when the accepting thread is out
        // Iterates a copy, so connections that close and leave the shared list cannot disturb the
        // loops.
        List<ConnectionThread> connections = new ArrayList<ConnectionThread>(WalkieTalkieServerThread.connections);
        // All are closed before any is joined, so the 2-second waits overlap instead of adding up.
        for (ConnectionThread c : connections) c.closeConnection();
        for (ConnectionThread c : connections) c.join(2000);
        // The list is static, so clearing it keeps a test from seeing the connections of the one
        // before.
        WalkieTalkieServerThread.connections.clear();
    }

    /** Both handshakes, then setchannel. */
    public Party(int aPort, String aNick, int aChannel) throws Exception {
        data = new Socket("127.0.0.1", aPort);
        BufferedReader dataIn = new BufferedReader(new InputStreamReader(data.getInputStream()));
        // Type "1" is the data connection; its third reply is the id that the control connection
        // claims below.
        id = Long.parseLong(handshake(dataIn, data, aNick, "1"));
        // Started before the control connection exists, so that no relayed byte is missed; it ends
        // at end of stream or on an error such as closing data.
        new Thread() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int size; (size = data.getInputStream().read(buffer)) > 0; ) {
                        synchronized (mReceived) { mReceived.write(buffer, 0, size); }
                    }
                } catch (IOException e) {}
            }
        }.start();
        control = new Socket("127.0.0.1", aPort);
        mControlIn = new BufferedReader(new InputStreamReader(control.getInputStream()));
        handshake(mControlIn, control, aNick, "2");
        // The control connection names the data connection it takes over by its id; READY confirms
        // the pairing.
        say(control, String.valueOf(id));
        if (!"READY".equals(mControlIn.readLine())) throw new IOException("not ready");
        // A channel of 0 or below skips setchannel.
        if (aChannel > 0 && !"OK".equals(command("setchannel " + aChannel))) throw new IOException("no channel");
    }

    /**
     * The two replies read first are prompts and are not checked; the nick must come before the
     * type.
     */
    static String handshake(BufferedReader aIn, Socket aSocket, String aNick, String aType) throws IOException {
        aIn.readLine();
        say(aSocket, aNick);
        aIn.readLine();
        say(aSocket, aType);
        return aIn.readLine();
    }

    public static void say(Socket aSocket, String aLine) throws IOException {
        OutputStream out = aSocket.getOutputStream();
        out.write((aLine + "\n").getBytes());
        out.flush();
    }

    /** One command and its reply line. */
    public String command(String aLine) throws IOException {
        say(control, aLine);
        return mControlIn.readLine();
    }

    /** The user list of a channel, a line a user. */
    public List<String> users(int aChannel) throws IOException {
        say(control, "getchanneluserlist " + aChannel);
        List<String> users = new ArrayList<String>();
        // Reads until the ###EOF### marker line.
        for (String line; !(line = mControlIn.readLine()).equals("###EOF###"); ) users.add(line);
        return users;
    }

    public void send(byte[] aBytes) throws IOException {
        data.getOutputStream().write(aBytes);
        data.getOutputStream().flush();
    }

    /** All bytes that reached the data connection so far. */
    public byte[] received() {
        // Copies under the same lock the reader thread writes under.
        synchronized (mReceived) { return mReceived.toByteArray(); }
    }

    public void close() throws IOException {
        control.close();
        data.close();
    }

    /** Waits up to five seconds for at least aCount received bytes. */
    public byte[] awaitBytes(int aCount) throws InterruptedException {
        // 500 rounds of 10 ms; returns what has arrived even when that is fewer than aCount bytes.
        for (int i = 0; i < 500 && received().length < aCount; i++) Thread.sleep(10);
        return received();
    }
}
