package ix.com.WalkieTalkieServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

/**
 * Accept loop for the walkie-talkie server; channel state, sender IDs and the connection list are
 * static, so every instance and every connection thread shares them.
 */
public class WalkieTalkieServerThread extends Thread {
	
	public static final long HANDSHAKETIMEOUT = 10000;

	
	private static volatile boolean listening = true;
	private long mSockId = 0;
	public static final int mMaxChannels = 40;
	public static final int mMaxConnections = 1000;
	/**
	 * Sized mMaxChannels + 1 so channels can be indexed 1..40 directly; an index above 40 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean[] mChannelOccupied = new boolean[mMaxChannels + 1];
	public static boolean[] mChannelActive = new boolean[mMaxChannels + 1];
	private static long[] mLastSenderID = new long[mMaxChannels + 1];
	public static List<ConnectionThread> connections = Collections.synchronizedList(new ArrayList<ConnectionThread>());
	public static int mPort = 8575;
	private Timer mChannelActiveResetTimer = null;
	
	/** Keeps track of the Socket to allow closing the Server */
	ServerSocket mServerSocket = null;
	
	public static void setLastSenderID(int aChannel, long aID)
	{
		mLastSenderID[aChannel] = aID;
	}
	
	/** Return the ID of the last user that sent data to this channel. */
	public static long getLastSenderID(int aChannel)
	{
		return mLastSenderID[aChannel];
	}
	
	/** Return the list of connections */
	public static List<ConnectionThread> getConnections()
	{
		return (connections);
	}
	
	/** Set the occupied state of the channel */
	public static void setChannelOccupied(int aChannel, boolean aOccupied)
	{
		mChannelOccupied[aChannel] = aOccupied;
	}
	
	/** Set the active state of the channel */
	public static void setChannelActive(int aChannel, boolean aActive)
	{
		mChannelActive[aChannel] = aActive;
	}
	
	/** Reads the occupied state of the channel */
	public static boolean isChannelOccupied(int aChannel)
	{
		return mChannelOccupied[aChannel];
	}
	
	/** Tells if the channel is currently transmitting to other users */
	public static boolean isChannelActive(int aChannel)
	{
		return mChannelActive[aChannel];
	}
	
	/** Set the port to use */
	public void setPort(int aPort)
	{
		mPort = aPort;
	}

	/** Return the current user count */
	public int getUserCount()
	{
		// Each client holds about two connections, so 10 connections report as 5 users.
		return connections.size() / 2;
	}
	
	/** Return the server limit on total users */
	public int getUserMaxCount()
	{
		return 500;
	}
		
	public static boolean isListening() {
		return listening;
	}
	
	/** Stops server listening and quits. */
	public void requestStopAndQuit() {
		listening = false;		
		close();
	}
	
	public void run() {		
		listening = true;
		// Safeguard
		if (mPort > 0xffff || mPort < 0)
		{
			mPort = 8575;
		}
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(mPort);
            mServerSocket = serverSocket;
        } catch (IOException e) {
        	Date datenow = Calendar.getInstance().getTime();
        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        	String timenow = formatter.format(datenow);
            System.err.println(timenow + " Could not listen on port "+mPort);
            // Without a listening socket the loop below would dereference null, so the process
            // exits instead.
            System.exit(-1);
        }       
        
		mChannelActiveResetTimer = new Timer();
		// Starts at once and repeats every 500 ms until close() cancels it.
		mChannelActiveResetTimer.scheduleAtFixedRate(new WTSTimerTask(), 0, 500);

        
        
        // requestStopAndQuit closes the socket, so the blocking accept returns and the loop ends.
        while (listening) {
			Socket socket = null;
            try {
            	// this is a blocking call
            	socket = serverSocket.accept();
            } catch (IOException e) {
            	e.printStackTrace(System.out);
            	break;
             }
        
            // Process connected socket.
            // Only accept upto mMaxConnections connections.
            if (connections.size() < mMaxConnections) {
        		ConnectionThread con = new ConnectionThread(socket);
				// Keeps IDs positive and bounded: after 1000000000 the next ID is 1 again.
				if (mSockId > 1000000000L) mSockId = 0; // reset every 1 billion 
        		mSockId ++;
        		con.setConnectionId(mSockId);
        		connections.add(con);
        		con.setPriority(Thread.NORM_PRIORITY-1);
        		con.start();
            	Date datenow = Calendar.getInstance().getTime();
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            	String timenow = formatter.format(datenow);
        		System.out.println(timenow + " New Connection." +
        				"Active Connections(approx 2 per client): " + connections.size());
			} else {
				try {
					// if all else full don't accept new connection
					socket.close();
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
            
            // Perform general clean-up...
            cleanOld();
        }
        // cleanup and quit...
        close();
	}
	
	/**
	 * Assumes run() opened the socket; if it was never opened, mServerSocket is null here.
	 */
	public void close() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
			
		}
		if (mChannelActiveResetTimer != null) {
			mChannelActiveResetTimer.cancel();
			mChannelActiveResetTimer = null;
		}
	}	
	
	/** Stop unhandled connections, eg connections that have connected,
	 * but have not completed the handshake within HANDSHAKETIMEOUT.
	 */
	public static void cleanUnhandled()
	{
		Calendar nowTimeDate = new GregorianCalendar();
		long nowTime = nowTimeDate.getTimeInMillis();
		// NullPointerException and IndexOutOfBoundsException are caught per element because other
		// threads share and change this list.
		for(int i=0;i<connections.size();i++)
		{
			// We need to catch any null pointers as the list is used
			// in all threads.
			try
			{
				if (!connections.get(i).isRemoved() && !connections.get(i).mHandshakeDone
						&& connections.get(i).mConnectionEstablishedTime < nowTime - HANDSHAKETIMEOUT)
				{
					connections.get(i).mIsRemoved = true;
				}
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				// Don't care.
			}
		}
		
		// Marking only sets mIsRemoved; cleanOld does the actual closing and list removal.
		cleanOld();
		
	}
		
	/**
	 * Two passes: close every removed connection first, then drop them from the list. Synchronized,
	 * since the accept loop and the timer both call it and each removal shifts the indexes.
	 */
	private static synchronized void cleanOld() {
		for(int i=0;i<connections.size();i++)
		{
			// We need to catch any null pointers as the list is used
			// in all threads.
			try
			{
				if (connections.get(i).isRemoved())
				{
					try 
					{
						connections.get(i).closeConnection();
					} 
					catch (Exception e)
					{
						Date datenow = Calendar.getInstance().getTime();
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
						String timenow = formatter.format(datenow);
						System.out.println(timenow + " Connection sockets do not exist to ID " + connections.get(i).getConnectionID() + " at removing time.");
					}
				}
			}
			catch (NullPointerException e)
			{
				// Don't care.
			}

		}

		for(int i=0;i<connections.size();i++)
		{
			// We need to catch any null pointers as the list is used
			// in all threads.
			try
			{
				if (connections.get(i).isRemoved())
				{
					long id = connections.get(i).getConnectionID();
					try 
					{
						// Removing shifts later entries down one, so the element now at i is not
						// checked in this pass and is left for a later call.
						connections.remove(i);
					} 
					catch (IndexOutOfBoundsException e)
					{
						Date datenow = Calendar.getInstance().getTime();
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
						String timenow = formatter.format(datenow);
						System.out.println(timenow + " Connection does not exist to ID " + id + " at removing time.");
					}
				}
			}
			catch (NullPointerException e)
			{
				// Don't care.
			}
		}
	}
	

}
