/*
 * Each instance serves one client socket on its own thread. It runs a line-based handshake that
 * asks for a nick and a connection type. After that it either relays raw audio bytes as a data
 * connection (type 1) or answers text commands as a control connection (type 2). A control
 * connection attaches to an existing data connection by id, and the pair then find each other by
 * id in the shared list from WalkieTalkieServerThread.getConnections(), through
 * mControlConnectionId and mControlledDataConnectionId. Other threads read and write this object's
 * public fields directly, for example to flag it removed or to write invites into its writer.
 * setConnectionId has to be called before start, because a data client is sent mConnectionId
 * during the handshake and would otherwise get -1.
 */
package ix.com.WalkieTalkieServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ConnectionThread extends Thread {
    /**
     * Raw socket streams. They are assigned only once the handshake succeeds and stay null
     * otherwise, which closeConnection tolerates by swallowing each close failure.
     */
    public InputStream mIn;
    BufferedReader mInReader;
    public OutputStream mOut;
    /**
     * Text writer used for handshake and command replies. Other connections' threads also write
     * invites into it, so writes can come from more than one thread.
     */
    BufferedWriter mOutWriter;

    public boolean mHandshakeDone = false;
    public long mConnectionEstablishedTime = 0;

    private Socket mSocket = null;
    /**
     * Set by this thread on close and by other threads that want this connection dropped;
     * listenForDataPacket checks it before each read and handleDataPacket skips flagged targets.
     */
    public boolean mIsRemoved = false;
    private String mNick = "newcallsign";
    /**
     * Stays -1 until setConnectionId is called; forwarding in handleDataPacket requires ids above
     * 0 on both ends.
     */
    public long mConnectionId = -1;
    private String mIP = "0.0.0.0";

    /**
     * Channel 0 means no channel chosen yet; handleDataPacket neither forwards from nor to a
     * connection on channel 0.
     */
    private int mChannel = 0;

    private int mBufferLength = 4096;
    /**
     * Reused for every read. It is nulled on close, so handleDataPacket checks for null before
     * forwarding.
     */
    private byte[] mBuffer = new byte[mBufferLength];

    boolean mError = false;

    // mType = 1: data
    // mType = 2: control
    private int mType = -1;
    /**
     * Only used on a control connection: the id of the data connection it steers, or -1 if none is
     * bound.
     */
    private long mControlledDataConnectionId = -1;
    /**
     * Only used on a data connection: the id of its control connection. The value -1 means no
     * controller yet, and the handshake only lets a controller attach while it is -1.
     */
    private long mControlConnectionId = -1;


    private String mMyCountryCode = "";
    private String mMyCountryName = "";
    /**
     * An empty key means public. A non-empty key keeps packets among connections with the same key
     * and exempts them from the channel occupied check.
     */
    private String mMyPrivacyKey = "";


    // Methods
    public ConnectionThread (Socket aSocket) {
        mSocket = aSocket;
    }


    public int getChannel() {
        return mChannel;
    }
    public int getType() {
        return mType;
    }

    public void setConnectionId (long aConnectionId) {
        mConnectionId = aConnectionId;
    }
    public void setChannel (int aChannel) {
        mChannel = aChannel;
    }



    public long getConnectionID () {
        return mConnectionId;
    }

    public String getNick () {
        return mNick;
    }

    public String getIP () {
        return mIP;
    }

    public boolean isRemoved () {
        return mIsRemoved;
    }

    public void run () {
        // SocketException is a subclass of IOException, so it must be caught first. All three
        // branches log the same message and close. A normal return from doHandling has already
        // closed the connection itself.
        try {
            doHandling();
        } catch (SocketException e) {
        	Date datenow = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            String timenow = formatter.format(datenow);            
            System.out.println (timenow + " Connection reset with " + mNick + " ID " + mConnectionId);
            try {
                closeConnection();
            } catch (Exception ee) {
            	System.out.println (timenow + " Connection socket close failed with ID " + mConnectionId);
            }
        } catch (IOException e) {
        	Date datenow = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            String timenow = formatter.format(datenow);            
            System.out.println (timenow + " Connection reset with " + mNick + " ID " + mConnectionId);
            try {
                closeConnection();
            } catch (Exception ee) {
            	System.out.println (timenow + " Connection socket close failed with ID " + mConnectionId);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
	        Date datenow = Calendar.getInstance().getTime();
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
	        String timenow = formatter.format(datenow);
            System.out.println (timenow + " Connection reset with " + mNick + " ID " + mConnectionId);
            try {
                closeConnection();
            } catch (Exception ee) {
            	System.out.println (timenow + " Connection socket close failed with ID " + mConnectionId);
            }
        }
    }

    public void closeConnection () throws Exception {
        // The flag is set before the streams close, so other threads' forwarding loops and this
        // connection's read loop stop using it. The partner is then flagged as well, so its own
        // thread ends too.
        mIsRemoved = true;
        removeCorrespondingConnection();
        // Each close has its own try so one failure, for example a null mIn after a failed
        // handshake, does not skip the remaining ones.
        try { mIn.close(); } catch (Exception e) {};
        try { mOut.close(); } catch (Exception e) {};
        try { mOutWriter.close(); } catch (Exception e) {};
        try { mInReader.close(); } catch (Exception e) {};
        try { mSocket.close(); } catch (Exception e) {};
        mBuffer = null;
    }


    /**
     * Linear scan of the shared list; returns -1 if the id is absent. A null entry, or one that
     * another thread removed meanwhile, is skipped instead of ending the scan.
     */
    private int getIndexOfId (long aConnectionId) {
        int index = -1;
        // The size is re-read on every pass because other threads can change the list during the
        // scan.
        for (int i=0; i<WalkieTalkieServerThread.getConnections().size(); i++) {
            try {
                if (WalkieTalkieServerThread.getConnections().get(i).getConnectionID() == aConnectionId) {
                    index = i;
                    break;
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {};
        }
        return index;
    }


    private void doHandling () throws Exception {
        // do the handshake
        Calendar nowTimeDate = new GregorianCalendar();
        mConnectionEstablishedTime = nowTimeDate.getTimeInMillis();

        // The InetAddress string form is kept as is and is later compared literally against the
        // data connection's value when a controller attaches.
        mIP = mSocket.getInetAddress().toString();
        
        Date datenow1a = Calendar.getInstance().getTime();
        SimpleDateFormat formatter1a = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        String timenow1a = formatter1a.format(datenow1a);        
        System.out.println(timenow1a + " Incoming Connection from " + mIP);

        mOutWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
        mInReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));

        mOutWriter.write("NICK?\n");
        mOutWriter.flush();
        // Handshake step counter: 0 expects the nick, 1 the type, 2 the id to control. It advances
        // only at the end of a pass, so any break leaves it unchanged. For example, a control
        // client sending alice, 2, 17 gets NICK?, TYPE?, ID? and READY. A data client sending
        // alice, 1 gets NICK?, TYPE? and then its own id.
        int state = 0;
        while (WalkieTalkieServerThread.isListening() && !mError && mSocket.isConnected()) {
            String inputLine = mInReader.readLine();
            // A null line means the client closed the stream. mError stays false, so the
            // handshake-ok branch below still runs, using whatever type was read.
            if (inputLine == null) break;

            if (state == 0) {
                if (inputLine.length() > 0) {
                    mNick = inputLine;
                    mOutWriter.write("TYPE?\n");
                    mOutWriter.flush();
                } else {
                    mOutWriter.write("ERROR NICK NOT ALLOWED BYE\n");
                    mOutWriter.flush();
                    mError = true;
                    break;
                }
            } else if (state == 1) {
                try {
                    mType = Integer.parseInt(inputLine);
                } catch (NumberFormatException e) { mType = -1; };
                if (mType == 1) {
                    // send back id and done
                    mOutWriter.write(String.valueOf(mConnectionId) + "\n");
                    mOutWriter.flush();
                    // handshake done
                    break;
                } else if (mType == 2) {
                    // ask for ID to control
                    mOutWriter.write("ID?\n");
                    mOutWriter.flush();
                } else {
                    mOutWriter.write("ERROR NO SUCH CONNECTION TYPE BYE\n");
                    mOutWriter.flush();
                    mError = true;
                    break;
                }
            } else if (state == 2) {
                try {
                    mControlledDataConnectionId = Long.parseLong(inputLine);
                } catch (NumberFormatException e) { mControlledDataConnectionId = -1; };
                int otherindex = -1;
                // An id of 0, a negative id or unparsable input skips the lookup, leaving
                // otherindex at -1 so the check below rejects it.
                if (mControlledDataConnectionId > 0) {
                    otherindex = this.getIndexOfId(mControlledDataConnectionId);
                }
                // otherindex < 0 is tested first so the list get calls after it never see -1. The
                // target must have no controller yet and must share this connection's nick and IP
                // string.
                if ((otherindex < 0) ||
                    (WalkieTalkieServerThread.getConnections().get(otherindex).mControlConnectionId != -1) ||
                    (!mNick.equals(WalkieTalkieServerThread.getConnections().get(otherindex).getNick())) ||
                    (!mIP.equals(WalkieTalkieServerThread.getConnections().get(otherindex).getIP()))
                ) {
                    mOutWriter.write("ERROR NO SUCH CONNECTION TO CONTROL BYE\n");
                    mOutWriter.flush();
                    mError = true;
                    mControlledDataConnectionId = -1;
                    break;
                }
                mOutWriter.write("READY\n");
                mOutWriter.flush();
                // The data connection is claimed only after READY is sent. From then on its
                // mControlConnectionId lets it find this control connection.
                WalkieTalkieServerThread.getConnections().get(otherindex).mControlConnectionId = mConnectionId;
                break;
            }
            state = state + 1;
        }

        // Only a clean handshake reaches the listen loops. A rejected one falls straight through
        // to closeConnection below.
        if (!mError) { 
        	Date datenow = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            String timenow = formatter.format(datenow);            
        	System.out.println(timenow + " Handshake ok with " + mNick + " ID: " + mConnectionId + " IP: " + mIP);
            // start sending and receiving
            mHandshakeDone = true;
            // Data connections read raw bytes through mIn, while control connections keep reading
            // lines through mInReader.
            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
            if (mType == 1) {
                listenForDataPacket();
            } else if (mType == 2) {
                listenForControlLine();
            }
        }
        closeConnection();
    }

    /**
     * Only sets the flag; the target's own thread notices it in its loop and closes itself.
     */
    private void removeConnection (long aConnectionId) {
        int otherindex = getIndexOfId(aConnectionId);
        if (otherindex >= 0) {
            WalkieTalkieServerThread.getConnections().get(otherindex).mIsRemoved = true;
        }
    }

    /**
     * Picks the partner id field that matches this connection's type. Returns null when the type
     * was never set or the partner is no longer in the list, and callers rely on the resulting
     * NullPointerException.
     */
    private ConnectionThread getCorrespondingConnection () {
        if (mType == 1) {
            int otherindex = getIndexOfId(mControlConnectionId);
            if (otherindex >= 0) {
                return WalkieTalkieServerThread.getConnections().get(otherindex);
            }
        } else if (mType == 2) {
            int otherindex = getIndexOfId(mControlledDataConnectionId);
            if (otherindex >= 0) {
                return WalkieTalkieServerThread.getConnections().get(otherindex);
            }
        }
        return null;
    }

    private void removeCorrespondingConnection () {
        if (mType == 1) {
            int otherindex = getIndexOfId(mControlConnectionId);
            if (otherindex >= 0) {
                WalkieTalkieServerThread.getConnections().get(otherindex).mIsRemoved = true;
            }
        } else if (mType == 2) {
            int otherindex = getIndexOfId(mControlledDataConnectionId);
            if (otherindex >= 0) {
                WalkieTalkieServerThread.getConnections().get(otherindex).mIsRemoved = true;
            }
        }
    }

    private void listenForControlLine () throws Exception {
        // Lines are matched by prefix, and the parameter is the second space-separated token.
        // Empty lines get no reply at all.
        while (WalkieTalkieServerThread.isListening() && !mError && mSocket.isConnected()) {
            String inputLine = mInReader.readLine();
            if (inputLine == null) break;

            if (inputLine.length() > 0) {
                if (inputLine.startsWith("setchannel")) {
                    int attr1 = -1;
                    try {
                        attr1 = Integer.parseInt(inputLine.split(" ")[1]);
                    } catch (Exception e) {}
                    // Channel 0 is reserved for no channel, so the valid range is 1 up to one less
                    // than the shorter flag array. For example, "setchannel 5" with arrays of
                    // length 10 passes, while "setchannel 0" or "setchannel 10" gets PARAMETER
                    // WRONG.
                    if ((attr1 > 0) &&
                        (attr1 < WalkieTalkieServerThread.mChannelActive.length) &&
                        (attr1 < WalkieTalkieServerThread.mChannelOccupied.length)) {
                        // get corresponding connection
                        int otherindex = getIndexOfId(mControlledDataConnectionId);
                        if (otherindex >= 0) {
                            WalkieTalkieServerThread.getConnections().get(otherindex).setChannel(attr1);
                            // Both ends of the pair take the new channel, so the user list and the
                            // forwarding see the same value.
                            this.setChannel(attr1); // this is the control connection
                            mOutWriter.write("OK\n");
                            mOutWriter.flush();
                        } else {
                            mOutWriter.write("ERROR YOUR DATA CONNECTION IS LOST\n");
                            mOutWriter.flush();
                            // Setting mError ends this loop, and doHandling then closes the
                            // control connection.
                            mError = true;
                        }
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else if (inputLine.startsWith("getnextoccupiedchannel")) {
                    int attr1 = -1;
                    try {
                        attr1 = Integer.parseInt(inputLine.split(" ")[1]);
                    } catch (Exception e) {}
                    if (attr1 > 0) {                       
                        int chan = ConnectionThread.getNextActiveChannel(attr1);
                        // getNextActiveChannel returns -1 when no channel is active, and the
                        // client is sent 0 in that case.
                        if (chan > 0) {
                            mOutWriter.write(String.valueOf(chan) + "\n");
                            mOutWriter.flush();
                        } else {
                            mOutWriter.write("0\n");
                            mOutWriter.flush();
                        }
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else if (inputLine.startsWith("getchanneluserlist")) {
                    int attr1 = -1;
                    try {
                        attr1 = Integer.parseInt(inputLine.split(" ")[1]);
                    } catch (Exception e) {}
                    if (attr1 > 0) {                       
                        for (int i=0; i<WalkieTalkieServerThread.getConnections().size(); i++) {
                            try {
                                // Only data connections are listed, since a control connection's
                                // channel mirrors its data connection's.
                                if ((WalkieTalkieServerThread.getConnections().get(i).getChannel() == attr1) && (WalkieTalkieServerThread.getConnections().get(i).getType() == 1)) {
                                    // The privacy type is 0 for no key, 2 for a key equal to the
                                    // requester's, and 1 for a different key. The keys themselves
                                    // are never sent.
                                    int privacytype = 0;
                                    String privacykey = WalkieTalkieServerThread.getConnections().get(i).mMyPrivacyKey;
                                    if (privacykey.length() > 0) {
                                        if (mMyPrivacyKey.equals(privacykey)) {
                                            privacytype = 2;
                                        } else {
                                            privacytype = 1;
                                        }
                                    }
                                    String nickline = String.valueOf(WalkieTalkieServerThread.getConnections().get(i).mConnectionId) + " ### " +
                                                      WalkieTalkieServerThread.getConnections().get(i).getNick() + " ### " +
                                                      WalkieTalkieServerThread.getConnections().get(i).mMyCountryCode + " ### " +
                                                      WalkieTalkieServerThread.getConnections().get(i).mMyCountryName + " ### " +
                                                      privacytype + "\n";
                                    mOutWriter.write(nickline);
                                } 
                            } catch (NullPointerException | IndexOutOfBoundsException e) {}
                        }
                        // The list is closed by the ###EOF### marker line, even when no user
                        // matched.
                        mOutWriter.write("###EOF###\n");
                        mOutWriter.flush();
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else if (inputLine.startsWith("setmycountrycode")) {
                    String attr1 = "";
                    try {
                        String[] parts = inputLine.split(" ");
                        attr1 = parts[1];
                        // Tokens after the command are joined back with single spaces, so a value
                        // may contain spaces. A missing parameter leaves the value empty and gets
                        // PARAMETER WRONG.
                        for (int i=2; i<parts.length; i++) {
                            attr1 = attr1 + " " + parts[i];
                        }
                    } catch (Exception e) {}
                    if (attr1.length() > 0) {
                        mMyCountryCode = attr1;                       
                        // get corresponding connection
                        try {
                            // The value is copied to the partner so the user list, which reads
                            // data connections, shows it. A missing partner is ignored and OK is
                            // still sent.
                            ConnectionThread c = getCorrespondingConnection();
                            c.mMyCountryCode = attr1;
                        } catch (NullPointerException e) {}
                        mOutWriter.write("OK\n");
                        mOutWriter.flush();
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else if (inputLine.startsWith("setmycountryname")) {
                    String attr1 = "";
                    try {
                        String[] parts = inputLine.split(" ");
                        attr1 = parts[1];
                        for (int i=2; i<parts.length; i++) {
                            attr1 = attr1 + " " + parts[i];
                        }
                    } catch (Exception e) {}
                    if (attr1.length() > 0) {
                        mMyCountryName = attr1;                       
                        // get corresponding connection
                        try {
                            ConnectionThread c = getCorrespondingConnection();
                            c.mMyCountryName = attr1;
                        } catch (NullPointerException e) {}
                        mOutWriter.write("OK\n");
                        mOutWriter.flush();
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else if (inputLine.startsWith("setmyprivacykey")) {
                    String attr1 = "";
                    try {
                        String[] parts = inputLine.split(" ");
                        attr1 = parts[1];
                        for (int i=2; i<parts.length; i++) {
                            attr1 = attr1 + " " + parts[i];
                        }
                    } catch (Exception e) {}
                    // An empty value is accepted here and makes both ends public again. This
                    // connection's key is set even when the reply is DATA CONNECTION IS LOST.
                    mMyPrivacyKey = attr1;                       
                    try {
                        ConnectionThread c = getCorrespondingConnection();
                        c.mMyPrivacyKey = attr1;
                        mOutWriter.write("OK\n");
                        mOutWriter.flush();
                    } catch (NullPointerException e) {
                        mOutWriter.write("ERROR YOUR DATA CONNECTION IS LOST\n");
                        mOutWriter.flush();
                    }
                } else if (inputLine.startsWith("sendinvite")) {
                    long attr1 = 0;
                    try {
                        attr1 = Long.parseLong(inputLine.split(" ")[1]);
                    } catch (Exception e) {}
                    if (attr1 > 0) {                       
                        int cindex = getIndexOfId(attr1);
                        try {
                            // The invite is written into the target's text writer (the user list
                            // gives data connection ids, and the client's receive thread looks for
                            // invites in its audio stream) and framed by
                            // ###SOI### and ###EOI###, so the receiver can tell it apart from
                            // command replies. If cindex is -1, get throws, and the exception
                            // becomes USER NOT REACHABLE.
                            String invstring = "###SOI###" + mControlledDataConnectionId + // sender
                            				   " ### " + mNick + // senders Nick
                                               " ### " + mMyCountryCode + // sender
                                               " ### " + attr1 + // receiver
                                               " ### " + mMyPrivacyKey + // privacy key
                                               "###EOI###" + "\n";
                            WalkieTalkieServerThread.getConnections().get(cindex).mOutWriter.write(invstring);
                            WalkieTalkieServerThread.getConnections().get(cindex).mOutWriter.flush();
                            mOutWriter.write("OK\n");
                            mOutWriter.flush();
                        } catch (Exception e) {
                            mOutWriter.write("ERROR USER NOT REACHABLE\n");
                            mOutWriter.flush();
                        }
                    } else {
                        mOutWriter.write("ERROR COMMAND PARAMETER WRONG\n");
                        mOutWriter.flush();
                    }                    
                } else {
                    mOutWriter.write("ERROR COMMAND UNKNOWN\n");
                    mOutWriter.flush();
                }
            }
        }
    }

    /**
     * Searches the channels after aStartWithChannel in order and wraps from mMaxChannels back to
     * 1, testing at most mChannelActive.length candidates. For example, with start 3 and max 10,
     * it tests 4 through 10, then 1, 2 and so on. It returns the first active channel or -1.
     */
    private static int getNextActiveChannel (int aStartWithChannel) {
        int ret = -1;
        int channel = aStartWithChannel;
        channel = channel + 1;
        if (channel > WalkieTalkieServerThread.mMaxChannels) {
            channel = 1;
        }
        for (int i=0; i<WalkieTalkieServerThread.mChannelActive.length; i++) {
            if (WalkieTalkieServerThread.isChannelActive(channel)) {
                ret = channel;
                break;
            }
            channel = channel + 1;
            if (channel > WalkieTalkieServerThread.mMaxChannels) {
                channel = 1;
            }
        }
        
        return ret;
    }

    private void listenForDataPacket () throws Exception {
        while (
            !isRemoved() &&
            WalkieTalkieServerThread.isListening() &&
            !mError &&
            mSocket.isConnected()
        ) {
            // read blocks, so a removal flag set by another thread is only noticed after the next
            // read returns. A return of -1 marks end of stream and ends the loop.
            int size = mIn.read(mBuffer);
            if (size <= 0) break;


            handleDataPacket(size);
        }
    }
    private void handleDataPacket (int size) {
        // manage channel occupied; one check and claim at a time, so two senders can't both take
        // a free channel
        synchronized (WalkieTalkieServerThread.mChannelOccupied) {
            // A packet passes when this connection is private, the channel is free, or this
            // connection was the last sender. Otherwise the packet is dropped. WTSTimerTask clears
            // the occupied flags on every tick, so a public sender keeps the channel only while
            // its packets keep arriving.
            if ((mMyPrivacyKey.length() > 0) || (!WalkieTalkieServerThread.isChannelOccupied(mChannel)) || (WalkieTalkieServerThread.getLastSenderID(mChannel) == mConnectionId)) {
                // private connections do not occupy the channel
            } else {
                // somebody else transmitting
                return;
            }
            if (mMyPrivacyKey.length() <= 0) {
                // set occupied flag
                WalkieTalkieServerThread.setChannelOccupied(mChannel, true);
                // set active flag
                WalkieTalkieServerThread.setChannelActive(mChannel, true);
                // set last sender ID
                WalkieTalkieServerThread.setLastSenderID(mChannel, mConnectionId);
            }
        }
        // Each field is read inside the try. If the entry vanished, the defaults (cid 0, channel
        // 0) fail the checks below, so nothing is written.
        for (int i=0; i<WalkieTalkieServerThread.getConnections().size(); i++) {
            int channel = 0;
            long cid = 0;
            String okey = "";
            try {
                okey = WalkieTalkieServerThread.getConnections().get(i).mMyPrivacyKey;
                channel = WalkieTalkieServerThread.getConnections().get(i).getChannel();
                cid = WalkieTalkieServerThread.getConnections().get(i).getConnectionID();
            } catch (NullPointerException | IndexOutOfBoundsException e) {}
            // forward only to other data connections on the same channel with the same privacy key
            if (
                (mBuffer != null) &&
                !mIsRemoved &&
                (mConnectionId != cid) &&
                (mChannel == channel) &&
                (mMyPrivacyKey.equals(okey)) &&
                (mConnectionId > 0) &&
                (cid > 0) &&
                (mChannel > 0) &&
                (channel > 0) &&
                (mType == 1) &&
                !WalkieTalkieServerThread.getConnections().get(i).isRemoved() &&
                (WalkieTalkieServerThread.getConnections().get(i).getType() == 1)
            ) {
                try {
                	WalkieTalkieServerThread.getConnections().get(i).mOut.write(mBuffer, 0, size);
                } catch (Exception e) {
                    Date datenow = Calendar.getInstance().getTime();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                    String timenow = formatter.format(datenow);                            
                    System.out.println (timenow + " Connection no longer available to ID " + cid + " from " + mNick + " ID " + mConnectionId);
                    try {
                        // no problem to do it even if i am a controlled connection, cause then i will not be in this loop
                        WalkieTalkieServerThread.getConnections().get(i).mIsRemoved = true;
                        // The target's controller is flagged as well, so both ends of the broken
                        // pair shut down.
                        long otherid = WalkieTalkieServerThread.getConnections().get(i).mControlConnectionId;
                        if (otherid > 0) {
                            removeConnection(otherid);
                        }
                    } catch (IndexOutOfBoundsException ee) {
                    	System.out.println (timenow + " Connection already removed to " + cid);
                    } catch (Exception ee) {
                        System.out.println (timenow + " Second time Connection no longer available to ID " + cid + " from " + mNick + " ID " + mConnectionId);
                    }
                }
            }
        }
    }

}
