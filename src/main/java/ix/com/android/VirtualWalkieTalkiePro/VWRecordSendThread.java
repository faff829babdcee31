/*
 * Records microphone audio with a static AudioRecord, reduces each buffer to 11025 Hz by dropping
 * samples, and passes it to VWEncodeSendThread through sendNowPCM, either always or under
 * voice-activation (VOX) rules. initialize must run before run, since it creates the recorder and
 * the read buffer and sets the VOX counts from the buffer size. pauseRecording and resumeRecording
 * flip a flag that the loop polls, stopping or restarting the recorder once per change and
 * possibly sending a roger beep when pausing. The thread starts paused, and on exit it stops and
 * releases the recorder.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.SurfaceView;

// this thread is continously recording sound and forwarding 
// the raw PCM buffers to the encoding/sending thread

// this thread also contains the VOX settings and decides if sound is passed to the
// encoding/sending thread
public class VWRecordSendThread extends Thread {
	private volatile boolean mStopped = false;
	/**
	 * Records whether the loop has already acted on the pause flag, so stop and restart run once
	 * per change instead of on every pass.
	 */
	private boolean mWasPaused = false;
	/**
	 * Starts true, so the first loop pass stops the recorder that initialize started and waits for
	 * resumeRecording.
	 */
	private volatile boolean mPause = true;
	private boolean mSendRogerBeep = false;
	private boolean mRecordError = false;

	/**
	 * Last amplitude estimate, about the mean absolute sample value divided by 10; also published
	 * through VirtualWalkieTalkiePro.setAmpMedium.
	 */
	private long mAmpMedium = 0;
	
	/**
	 * False while a VOX burst is being sent; set true when the burst ends or VOX sending is
	 * blocked.
	 */
	private boolean mVOXBeepSent = true;
	/**
	 * Counts consecutive quiet buffers after speech; the burst ends when it reaches VOXAFTER.
	 */
	private int mVOXAfterSendCounter = 0;
	/**
	 * Counts buffers since sending was last held off; speech is only sent once it reaches VOXPRE.
	 * It takes whatever static VOXPRE value exists when the object is built.
	 */
	private int mVOXPreSendCounter = VOXPRE;
	public boolean mVOXWasEnabled = false;

	private int mBufferSize; 

	private int mRecSource = MediaRecorder.AudioSource.DEFAULT;
	
	/**
	 * Static, so shared by all instances; run releases it and sets it to null on exit.
	 */
	static private AudioRecord mRecorder = null;
	static SurfaceView mTalkView = null;
	private VWEncodeSendThread mEncoder;

	private static int mSamplingRate = 11025;
	
	private byte[] mBuffer;
	private byte[] mRogerBeepBuffer = null;
	private byte[] mRogerBeepBuffer2 = null;
	private byte[] mRogerBeepBuffer3 = null;
	private byte[] mRogerBeepBuffer4 = null;

	/**
	 * Both counts are static and are recomputed from the buffer size by each initialize call.
	 */
	private static int VOXAFTER = 5;
	private static int VOXPRE = 15;

	public VWRecordSendThread(VWEncodeSendThread aEncoder)
	{
		mEncoder = aEncoder;
	}
    public boolean isRecordError() {
    	return mRecordError;
    }
	public void setSendRogerBeep(boolean aActivated) {
		mSendRogerBeep = aActivated;
	}
    public void requestStopAndQuit()
    {
        mStopped = true;
    }



    public void pauseRecording() {
    	mPause = true;
    }
    public void resumeRecording() {
    	mPause = false;
    }
    public boolean isPaused() {
    	return mPause;
    }



    public void initialize() {
    	mRecordError = false;
    	
		int intMinBufferSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		mSamplingRate = 11025;
		if (VirtualWalkieTalkiePro.mForce44k == true) {
			intMinBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mSamplingRate = 44100;
		}
		
		// A non-positive result (an error code) falls back to 4096 bytes.
		if (intMinBufferSize <= 0) intMinBufferSize = 4096;
		if (mSamplingRate == 44100 && intMinBufferSize < 8192) intMinBufferSize = 8192;
		// The unit is 2048 bytes at 11025 Hz and 8192 at 44100 Hz; the size is raised to at least
		// one unit and rounded up to a multiple of it, e.g. 3000 at 11025 gives dif 952 and 2048 -
		// 952 + 3000 = 4096.
		if (intMinBufferSize < (mSamplingRate/11025*2048)) intMinBufferSize = (mSamplingRate/11025*2048);
		int dif = intMinBufferSize % (mSamplingRate/11025*2048);
		if (dif > 0) {
			mBufferSize = (mSamplingRate/11025*2048) - dif + intMinBufferSize;
		} else {
			mBufferSize = intMinBufferSize;
		}

		try {
			mRecorder = new AudioRecord(mRecSource, mSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        } catch (IllegalArgumentException e) {
        	// On failure mRecorder keeps its previous value; if that is null, startRecording below
        	// fails too and is caught.
        	mRecordError = true;
        }
        if (mBufferSize > 0) {
        	mBuffer = new byte[mBufferSize];
        	// Counts are in buffers: 4096 bytes give VOXAFTER 2 and VOXPRE 7, while buffers over
        	// 10240 bytes give VOXAFTER 0.
        	VOXAFTER = 10240/mBufferSize; 
        	VOXPRE = 30720/mBufferSize; 
        }

    	mRogerBeepBuffer = VirtualWalkieTalkiePro.mRogerBeepBuffer;
    	mRogerBeepBuffer2 = VirtualWalkieTalkiePro.mRogerBeepBuffer2;
    	mRogerBeepBuffer3 = VirtualWalkieTalkiePro.mRogerBeepBuffer3;
    	mRogerBeepBuffer4 = VirtualWalkieTalkiePro.mRogerBeepBuffer4;
		
		try {
			mRecorder.startRecording();
		} catch (Exception e) {
			mRecordError = true;
		}
    }
    
    
    public void run()
    {
    	int size = 0;

    	byte[] sendBuffer;
        while(!mStopped) {
        	// pause and resume the recorder
	    	if ((mPause == true) && (mWasPaused == false)) {
	    		try {
	        		mRecorder.stop();
	    		} catch (IllegalStateException e) { 
	   	     	} catch (Exception e) {
				}

	    		// Skipped when VOX was marked active, because in VOX mode the beep goes out at the
	    		// end of each burst instead.
	    		if (mSendRogerBeep == true && mVOXWasEnabled == false) {
		    		if (VirtualWalkieTalkiePro.mRogerBeepType == 0) {
		    			sendNowPCM(mRogerBeepBuffer);
		    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 1) {
		    			sendNowPCM(mRogerBeepBuffer2);
		    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 2) {
		    			sendNowPCM(mRogerBeepBuffer3);
		    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 3) {
		    			sendNowPCM(mRogerBeepBuffer4);
		    		}	
	    		}

	    		mVOXWasEnabled = false;
	    		mAmpMedium = 0;
	    		VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
	    		mWasPaused = true;
	    		// Polls every 25 ms until resumed or stopped.
	    		while (mPause && !mStopped) {
	    			try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    	}
	    	// Runs once on leaving pause; a failed restart only sets mRecordError.
	    	if ((mPause == false) && (mWasPaused == true)) {
	    		try {
	        		mRecorder.startRecording();
    			} catch (Exception e) {
    				mRecordError = true;
    			}
	    		mWasPaused = false;
	    	}
	    	
	    	// read from the hardware
        	try {
        		size = mRecorder.read(mBuffer, 0, mBuffer.length);
        	} catch (Exception e) {
        	}
        	// A read error (ERROR_INVALID_OPERATION, ERROR_BAD_VALUE, ERROR_DEAD_OBJECT or ERROR: any
        	// negative size) ends the thread, and the recorder is then stopped and released below.
        	if (size < 0) {
        		mStopped = true;
        	} else if (size == 0) {
        		try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	} else {
            	// in case of different samplerate we have to resample to 11025... 
        		// so therefore we have to downsample
        		if (mSamplingRate == 11025) {
        			sendBuffer = mBuffer;
        		} else if (mSamplingRate == 22050) {
        			// 22050 Hz keeps every second sample and 44100 Hz every fourth, so the encoder
        			// always gets 11025 Hz data.
        			sendBuffer = halfSample(mBuffer);
        		} else if (mSamplingRate == 44100) {
        			sendBuffer = quarterSample(mBuffer);
        		} else {
        			// this should not happen
        			sendBuffer = mBuffer;
        		}
        		
        		// the simple stuff first - no voice activation - no bells and whistles
	            if (VirtualWalkieTalkiePro.mVOXEnabled == false) {
	            	sendNowPCM(sendBuffer);
	            } else { // VOX enabled
	            	// VOX sending is only considered while the partner's playback amplitude is
	            	// exactly 0 and the connection, power, scan and channel flags allow it.
	            	if (VirtualWalkieTalkiePro.mPlay != null && VirtualWalkieTalkiePro.mPlay.getAmpMedium() == 0) {
	            		if (VirtualWalkieTalkiePro.mConnected && VirtualWalkieTalkiePro.mPowerOn && VirtualWalkieTalkiePro.mScanningAborted && !VirtualWalkieTalkiePro.mChannelSwitched) { // && our partner is not talking
	            			mVOXPreSendCounter++;
	            			// Clamped so the counter cannot grow past VOXPRE.
	            			if (mVOXPreSendCounter >= VOXPRE) {
	            				mVOXPreSendCounter = VOXPRE;
	            			}
		    				analyzeAmplitude(sendBuffer, 0, sendBuffer.length);
	            			if (mAmpMedium > VirtualWalkieTalkiePro.mVOXAmpLimit) {
	    	            		// speak now
	            				if (mVOXPreSendCounter >= VOXPRE) {
	            					mVOXPreSendCounter = VOXPRE;
	    	    					sendNowPCM(sendBuffer);
	                				mVOXBeepSent = false;
	        	            		VirtualWalkieTalkiePro.updateTalkView(true);
	                				mVOXAfterSendCounter = 0;
	            				}
	            			} else {
	                			// Quiet buffers inside a burst are not sent; the burst ends after
	                			// VOXAFTER of them in a row.
	                			if (mAmpMedium <= VirtualWalkieTalkiePro.mVOXAmpLimit && mVOXBeepSent == false) {
		            				mVOXAfterSendCounter++;
		            				if (mVOXAfterSendCounter >= VOXAFTER) {
		            					mVOXAfterSendCounter = 0;
		            					// Zeroing the pre-send counter means the next VOXPRE
		            					// buffers cannot start a new burst.
		            					mVOXPreSendCounter = 0;
		        						mVOXBeepSent = true;
		        						if (mSendRogerBeep == true) {
		        				    		if (VirtualWalkieTalkiePro.mRogerBeepType == 0) {
		        				    			sendNowPCM(mRogerBeepBuffer);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 1) {
		        				    			sendNowPCM(mRogerBeepBuffer2);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 2) {
		        				    			sendNowPCM(mRogerBeepBuffer3);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 3) {
		        				    			sendNowPCM(mRogerBeepBuffer4);
		        				    		}	
		        	            		}
		        						mAmpMedium = 0;
		        						VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
		        						if (VirtualWalkieTalkiePro.mLocalBeep == true) {
		        				    		if (VirtualWalkieTalkiePro.mRogerBeepType == 0) {
		        			    	            VirtualWalkieTalkiePro.soundPool.play(VirtualWalkieTalkiePro.SOUND_ROGERBEEP, 1, 1, 5, 0, 1.0f);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 1) {
		        			    	            VirtualWalkieTalkiePro.soundPool.play(VirtualWalkieTalkiePro.SOUND_ROGERBEEP2, 1, 1, 5, 0, 1.0f);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 2) {
		        			    	            VirtualWalkieTalkiePro.soundPool.play(VirtualWalkieTalkiePro.SOUND_ROGERBEEP3, 1, 1, 5, 0, 1.0f);
		        				    		} else if (VirtualWalkieTalkiePro.mRogerBeepType == 3) {
		        			    	            VirtualWalkieTalkiePro.soundPool.play(VirtualWalkieTalkiePro.SOUND_ROGERBEEP4, 1, 1, 5, 0, 1.0f);
		        				    		}
		        						}
		        						VirtualWalkieTalkiePro.updateTalkView(false);
		            				}
		                		}
	            			}
	            		} else {
	    	        		// Connection flags block sending: the burst ends without a beep and
	    	        		// this buffer is dropped.
	    	        		VirtualWalkieTalkiePro.updateTalkView(false);
	                		mVOXAfterSendCounter = 0;
	                		mVOXBeepSent = true;
		            		// With scanning done and the channel unchanged, the hold-off is
		            		// treated as passed; otherwise it restarts from 0.
		            		if (VirtualWalkieTalkiePro.mPlay.getAmpMedium() <= 0 && VirtualWalkieTalkiePro.mScanningAborted && !VirtualWalkieTalkiePro.mChannelSwitched) {
		            			mVOXPreSendCounter = VOXPRE;
		            			mAmpMedium = 0;
		            			VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
		            		} else {
		            			mVOXPreSendCounter = 0;
		            		}
		            		try {
		            			Thread.sleep(25);
		            		} catch (InterruptedException e) {
		            			e.printStackTrace();
		            		}
	            		}
	            	} else {
	    	        	// Partner audible or no play thread: the buffer is dropped, and a nonzero
	    	        	// partner amplitude zeroes the counter, so VOXPRE buffers must pass after
	    	        	// they stop.
	    	        	VirtualWalkieTalkiePro.updateTalkView(false);
	                	mVOXAfterSendCounter = 0;
	                	mVOXBeepSent = true;
	            		if (VirtualWalkieTalkiePro.mPlay != null && VirtualWalkieTalkiePro.mPlay.getAmpMedium() <= 0 && VirtualWalkieTalkiePro.mScanningAborted && !VirtualWalkieTalkiePro.mChannelSwitched) {
		            		mVOXPreSendCounter = VOXPRE;
	    					mAmpMedium = 0;
	    					VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
	            		} else {
	    					mVOXPreSendCounter = 0;
		    			}
	            		try {
	            			Thread.sleep(25);
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	            	}
	            }
        	}
        } // endwhile
		// Reached once the stop flag or a negative read ends the loop; the recorder is stopped,
		// released and cleared.
		try {
    		mRecorder.stop();
		} catch (IllegalStateException e) { 
    	} catch (Exception e) {
		}
		mRecorder.release();
		mRecorder = null;
    }

    /**
     * Measures the amplitude of exactly what is sent, beeps included, so the level shown follows
     * the outgoing audio.
     */
    public void sendNowPCM(byte[] aBuffer) {
        analyzeAmplitude(aBuffer, 0, aBuffer.length);
        VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
        mEncoder.putBytesToSend(aBuffer, aBuffer.length);
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    private byte[] genByte(String aString) {
		byte[] ret = new byte[aString.length()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = (byte) aString.charAt(i);
		}
		return ret;
    }

    /**
     * Copies len bytes starting at offset into a new array.
     */
    private byte[] generateByte(byte[] in, int offset, int len) {
		byte[] ret = new byte[len];
		for(int i = 0; i < len; i++) {
			ret[i] = in[i + offset];
		}
		return ret;
    }
    
    /**
     * Returns a new array holding in1 followed by in2.
     */
    private byte[] concatBytes(byte[] in1, byte[] in2) {
    	byte[] ret = new byte[in1.length + in2.length];
    	int i;
    	for(i = 0; i < in1.length; i++) {
			ret[i] = in1[i];
    	}
    	for(i = 0; i < in2.length; i++) {
			ret[i+in1.length] = in2[i];
    	}
    	return ret;
    }

	// let us check the actual sound amplitude of the PCM buffer
    private void analyzeAmplitude(byte[] pcmData, int startOffset, int endLength) {
    	mAmpMedium = 0;
    	// Reads one 16-bit sample every 20 bytes, i.e. every tenth sample, to keep the cost low.
    	for (int i = startOffset; i < endLength-19; i+=20) {
	    	short shortVal = 0;
	    	if (pcmData[i] < 0) {
	    		// Rebuilds a little-endian signed sample; a negative low byte is worth 256 less,
	    		// so the high byte gets +1, e.g. low 0x80 (-128) and high 0x01 give 2*256 - 128 =
	    		// 384 = 0x0180.
	    		shortVal = (short) ((pcmData[i+1]+1)*256 + pcmData[i]);
	    	} else {
	    		shortVal = (short) (pcmData[i+1]*256 + pcmData[i]);
	    	}
	    	mAmpMedium += Math.abs(shortVal);
    	}

    	// Equals 2 * sum / endLength, about the mean absolute sample / 10: 4096 bytes with 205
    	// samples of 1000 give 2*205000/4096 = 100. A zero length makes this division throw
    	// ArithmeticException.
    	mAmpMedium = (10*mAmpMedium)/((endLength)*5);
    }
    public long getAmpMedium() {
    	return mAmpMedium;
    }

    /**
     * Keeps the first of every two 16-bit samples, e.g. s0 s1 s2 s3 becomes s0 s2; the output is
     * half as long and the kept bytes are unchanged.
     */
    private byte[] halfSample(byte[] pcmData) {
		byte[] audioData = new byte[pcmData.length/2];
    	for(int i=0; i < pcmData.length-3; i+=4) {
    		short shortVal = 0;
	    	if (pcmData[i] < 0) {
	    		shortVal = (short) ((pcmData[i+1]+1)*256 + pcmData[i]);
	    	} else {
	    		shortVal = (short) (pcmData[i+1]*256 + pcmData[i]);
	    	}
    		byte pos1 = (byte) (shortVal);
    		byte pos2 = (byte) (shortVal>>8);
    		audioData[i/2] = pos1;
    		audioData[i/2+1] = pos2;
    	}
    	return audioData;
    }
    /**
     * Keeps the first of every four 16-bit samples, so 8192 bytes at 44100 Hz become 2048 bytes at
     * 11025 Hz.
     */
    private byte[] quarterSample(byte[] pcmData) {
		byte[] audioData = new byte[pcmData.length/4];
    	for(int i=0; i < pcmData.length-7; i+=8) {
    		short shortVal = 0;
	    	if (pcmData[i] < 0) {
	    		shortVal = (short) ((pcmData[i+1]+1)*256 + pcmData[i]);
	    	} else {
	    		shortVal = (short) (pcmData[i+1]*256 + pcmData[i]);
	    	}
    		byte pos1 = (byte) (shortVal);
    		byte pos2 = (byte) (shortVal>>8);
    		audioData[i/4] = pos1;
    		audioData[i/4+1] = pos2;
    	}
    	return audioData;
    }
}
