/*
 * Reads raw bytes from a network stream on its own thread and collects them in a VWByteBuffer,
 * then scans that buffer twice after every read. The first scan finds invitation records, splits
 * them into fields and copies them into VirtualWalkieTalkiePro's static incoming-invite fields
 * when they are addressed to this client. The second scan finds audio packets, ADPCM-decodes each
 * 512-byte payload and hands the result to VWPlayThread, optionally naming the sender from text
 * placed before the packet. The thread ends on end of stream, on an IOException or
 * NullPointerException, or once requestStopAndQuit has been called.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import java.io.IOException;
import java.io.InputStream;

// this thread is reading data from the network and sending it to the play thread
// all the parsing of invitatations and of all other relevant data takes place in this thread
public class VWReceiveThread extends Thread {
	private volatile boolean mStopped = false;
	/**
	 * Created at the start of run, so it is null until the thread starts; clearReceiveBuffer
	 * checks for that.
	 */
	public VWByteBuffer mBB;
	private InputStream mIn;
	private VWPlayThread mPlayThread;
	
	private byte[] mBuffer;

    public VWReceiveThread(InputStream aIn, VWPlayThread aPlayThread)
    {
        mIn = aIn;
        mPlayThread = aPlayThread;
    }
    /**
     * Replaces the source stream; the loop uses the new stream from its next read call on.
     */
    public void setInStream(InputStream aIn) {
    	mIn = aIn;
    }
    public void run()
    {
    	mBB = new VWByteBuffer();
        // Scratch buffer for one read; each read copies at most 65000 bytes into mBB.
        mBuffer = new byte[65000];
        byte[] sendBuffer = null;
        
        try
        {
            while(!mStopped)
            {
                // Blocks until data arrives, so a stop request is only noticed after this call
                // returns.
                int size = mIn.read(mBuffer, 0, 65000);
                // -1 means end of stream, which ends the thread.
                if (size == -1)
                {
                    break;
                }
                
                if (size > 0)
                {
	                mBB.append(mBuffer, 0, size);
                }



                // some useful stuff to decode invitatations sent from other Virtual Walkie Talkie clients
                // every client has a unique ID which we can use to identify the partie on the other side of the connection
                // so every real Virtual Walkie Talkie client will send an invite with its ID in
                // we use this ID to indentify the right partner on the other hand
                int oldinvpos = -1;
                // Invitations are not removed from mBB here, so the same bytes are scanned again
                // after later reads until packet removal or the size cap drops them; the
                // mIncInvite check below keeps the sound from playing again.
                byte[] invin = mBB.getBytes();
                while(true)
                {
                	// The search resumes one byte past the last handled start, so any position
                	// found is greater than oldinvpos and only a miss (-1) takes the break.
                	int invpos = findFirstPos(invin, VirtualWalkieTalkiePro.INVITESTART, oldinvpos+1);
                	if (invpos <= oldinvpos) {
                		break;
                	} else {
                		int invendpos = findFirstPos(invin, VirtualWalkieTalkiePro.INVITEEND, invpos);
                		if (invendpos > invpos) {
                    		// If a second start marker lies before the end marker, parsing begins
                    		// at that second start; with starts at 10 and 40 and the end at 90,
                    		// text is taken from 40.
                    		int invsecpos = findFirstPos(invin, VirtualWalkieTalkiePro.INVITESTART, invpos+1);
                        	if (invsecpos > invpos && invsecpos < invendpos) invpos = invsecpos;
                    		oldinvpos = invpos;
                    		
            	            String inputLine = "";
                    		int i = 0;
            	            // Text begins 9 bytes after the start marker and stops just before the
            	            // end marker; if the end lies closer than that, the string stays
            	            // empty.
            	            while(i < (invendpos-invpos-9)) {
            	            	try {
            	            		char c = (char) invin[i + invpos + 9];
            	            		inputLine += String.valueOf(c);
            	            	} catch (ArrayIndexOutOfBoundsException e) {
            	            		e.printStackTrace();
            	            		break;
            	            	}
            	            	i++;
            	            }
                            // Fields in order: sender id, nick, country code, target id, privacy
                            // code. A missing field throws into the outer catch and leaves it and
                            // all later fields at their defaults; a non-numeric id stays 0.
                            String[] parts = inputLine.split(" ### ");
                            long id = 0;
                            String nick = "";
                            String countrycode = "";
                            long targetid = 0;
                            String code = "";
                            try {
	                            try {
	                            	id = Long.parseLong(parts[0]);
	                            } catch (NumberFormatException e) {
	                            	System.out.println(inputLine);
	                            	e.printStackTrace();
	                            }
	                            nick = parts[1];
	                            countrycode = parts[2];
	                            try {
	                            	targetid = Long.parseLong(parts[3]);
	                            } catch (NumberFormatException e) {
	                            	System.out.println(inputLine);
	                            	e.printStackTrace();
	                            }
	                            code = parts[4];
                            } catch (Exception e) {
                            	e.printStackTrace();
                            }
                            // Only an invitation whose target id equals this client's connection
                            // ID is stored, and the sound plays only while mIncInvite is still
                            // false.
                            if (targetid == VirtualWalkieTalkiePro.mDataConnectionID) {
                            	if (VirtualWalkieTalkiePro.mIncInvite == false) {
		                            VirtualWalkieTalkiePro.doSoundInvite();
                            	}
                            	VirtualWalkieTalkiePro.mIncInvite = true;
                            	VirtualWalkieTalkiePro.mIncInviteID = id;
                            	VirtualWalkieTalkiePro.mIncInviteNick = nick;
                            	VirtualWalkieTalkiePro.mIncInviteCountryCode = countrycode;
                            	VirtualWalkieTalkiePro.mIncInvitePrivacyCode = code;
                            }
                		} else {
                			break;
                		}
                	}
                }
                
                while(true)
                {
                	
                	// Always searched from 0, because each handled packet is removed together with
                	// every byte before it.
                	int pos = findFirstPos(mBB.getBytes(), VirtualWalkieTalkiePro.PACKETHEADER, 0);
                	if (pos < 0) {
                		break;
                	} else {
            			byte[] in = mBB.getBytes();
                		// 520 bytes are the 8 header bytes plus the 512-byte payload; with fewer,
                		// the loop stops and waits for the next read.
                		if (in.length-pos >= 520) {
                			if (VirtualWalkieTalkiePro.mShowSender == true) {
    	            			// The sender text must start and end before the packet header;
    	            			// otherwise the last sender becomes an "unknown" user with id 0.
    	            			int phpos = findFirstPos(in, VirtualWalkieTalkiePro.PACKETPREHEADERSTART, 0);
    	            			if (phpos >= 0 && phpos < pos) {
        	                		int phendpos = -1;
    	            				phendpos = findFirstPos(in, VirtualWalkieTalkiePro.PACKETPREHEADEREND, 0);
    	                    		if (phendpos >= 0 && phendpos < pos && phendpos > phpos) {
	                            		int phsecpos = findFirstPos(in, VirtualWalkieTalkiePro.PACKETPREHEADERSTART, phpos+1);
	                                	if (phsecpos > phpos && phsecpos < phendpos) phpos = phsecpos;
	
	                            		String inputLine = "";
	            	            		int i = 0;
	            	            		while(i < (phendpos-phpos-9)) {
	                    	            	try {
	                    	            		char c = (char) in[i + phpos + 9];
	                    	            		inputLine += String.valueOf(c);
	                    	            	} catch (ArrayIndexOutOfBoundsException e) {
	                    	            		e.printStackTrace();
	                    	            		break;
	                    	            	}
	                    	            	i++;
	            	            		}
	                                    String[] parts = inputLine.split(" ### ");
	                                    long id = 0;
	                                    String nick = "";
	                                    String countrycode = "";
	                                    try {
	                                    	try {
	                                    		id = Long.parseLong(parts[0]);
	                                    	} catch (NumberFormatException e) {
	                                    		System.out.println(inputLine);
	                                    		e.printStackTrace();
	                                    	}
	                                    	nick = parts[1];
	                                    	countrycode = parts[2];
	                                    } catch (Exception e) {
	                                    	e.printStackTrace();
	                                    }
	                                    // An id that is missing, non-numeric or not positive also
	                                    // gives the unknown user.
	                                    if (id > 0) {
	    	                        		VWUserListItem user = new VWUserListItem(id, nick, countrycode, "", 0);
	                                    	VirtualWalkieTalkiePro.setLastSender(user);
	                                    } else {
	    	                        		VWUserListItem unknownUser = new VWUserListItem(0, "unknown", "", "", 0);
	    	                            	VirtualWalkieTalkiePro.setLastSender(unknownUser);
	                                    }
	                        		} else {
		                        		VWUserListItem unknownUser = new VWUserListItem(0, "unknown", "", "", 0);
		                            	VirtualWalkieTalkiePro.setLastSender(unknownUser);
	                        		}
	                        	} else {
	    	                		VWUserListItem unknownUser = new VWUserListItem(0, "unknown", "", "", 0);
	    	                    	VirtualWalkieTalkiePro.setLastSender(unknownUser);
	                        	}
                			}
    						byte[] packet = new byte[512];
    						int i = 0;
    						try {
	    						for(i = 0; i < 512; i++) {
	    							packet[i] = in[i+pos+8];
	    						}
    						} catch (ArrayIndexOutOfBoundsException e) {
    							e.printStackTrace();
    							// If the copy fails, the whole buffer is dropped and packet
    							// scanning stops until the next read.
    							mBB.setLength(0);
    							break;
    						}
    						try {
	    						// Removes the header, the payload and any bytes before the header
	    						// (sender text, invitations) before decoding, so a decoder
	    						// exception cannot make the loop find the same packet again.
	    						mBB.removeXBytesFromBeginning(pos+520);
	            				sendBuffer = VWADPCMDecoder.decodeADPCM(packet);
	            				mPlayThread.putBytesToPlay(sendBuffer, sendBuffer.length);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
                		} else {
                			break;
                		}
                	}
                }
                
                // 1040 is two packet lengths; anything left beyond that is discarded as a whole,
                // which keeps the buffer bounded when no header turns up.
                if(mBB.length()>1040) {
                	mBB.setLength(0);
                }
            }
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }
    /**
     * Byte-by-byte search returning the first index at or after aOffset where search fully
     * matches, or -1. Candidate starts run while i < in.length - search.length, so with 10 bytes
     * and a 3-byte pattern only 0..6 are tried and a match ending on the last byte is not found.
     * Exceptions such as a negative offset are printed and give -1.
     */
    private int findFirstPos(byte[] in, byte[] search, int aOffset) {
    	int i = aOffset;
    	int a = 0;
    	int ret = -1;
    	try {
	    	for(i=aOffset; i < (in.length-search.length); i++) {
	    		a = 0;
	    		while( a < search.length) {
	    			if( in[i+a] != search[a]) {
	    				break;
	    			}
	    			a++;
	    		}
	    		if (a == search.length) {
	    			ret = i;
	    			break;
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return ret;
    }
    /**
     * May be called from other threads; does nothing before run has created the buffer.
     */
    public void clearReceiveBuffer() {
    	if (mBB != null) {
    		mBB.setLength(0);
    	}
    }
    /**
     * Only sets the flag; the loop sees it once the current read returns.
     */
    public void requestStopAndQuit()
    {
        mStopped = true;
    }
}
