/*
 * Background thread that plays 16-bit mono PCM audio queued by other threads and reports a level
 * figure for the meter. putBytesToPlay appends incoming bytes to a VWByteBuffer. run waits until
 * enough is buffered, writes it to an AudioTrack in stream mode and removes what was accepted.
 * Input is treated as 11025 Hz; if the track cannot start at that rate, run reopens it at 22050 Hz
 * and doubles each sample before writing. requestStopAndQuit sets a volatile flag that ends the
 * loop, after which the track is stopped and released and the level is reset to zero.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VWPlayThread extends Thread {
    private static AudioTrack mTrack;
    private static int mSamplingRate = 11025;

    private VWByteBuffer mBBIn;
    
    /**
     * Volatile because another thread sets it while run polls it.
     */
    private volatile boolean mStopped = false;

    private long mAmpMedium = 0;

    /**
     * Set when the track fails to start at both rates; run then returns without playing.
     */
    private boolean mTrackError=false;

    public boolean isTrackError() {
        return mTrackError;
    }

    public VWPlayThread() {
        mTrackError=false;
    }
    
    public void run() {

        // Takes the platform minimum, or 4096 when the platform reports zero or a negative error
        // value, and never less than 2048 bytes per rate multiple.
        int buffSize = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mSamplingRate = 11025;
        if (buffSize <= 0 ) {
            buffSize=4096;
        }
        // mSamplingRate/11025 is 1 here and 2 after the fallback, so the floor is 2048 or 4096
        // bytes.
        if ( buffSize < (mSamplingRate/11025)*2048) {
            buffSize = (mSamplingRate/11025)*2048;
        }
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);

        mBBIn = new VWByteBuffer();
        try {
            mTrack.play();
        } catch (IllegalStateException ise2) {
            // fall back to 22050 Hz output with doubled samples
            mTrack.release();
            buffSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mSamplingRate=22050;
            if (buffSize <=0 ) {
                buffSize=8192;
            }
            if ( buffSize < (mSamplingRate/11025)*2048) {
                buffSize = (mSamplingRate/11025)*2048;
            }
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
            try {
                mTrack.play();
            } catch (IllegalStateException ise3) {
                ise3.printStackTrace();
                mTrackError = true;
                mTrack.release();
                return;
            }

        }
        
        boolean track_paused = false;

        while (!mStopped) { 
            // Waits for one track buffer's worth of input. At 22050 Hz half as many input bytes
            // fill it, because each sample is doubled; for example, a buffSize of 8192 gives a
            // minSize of 4096.
            int minSize = buffSize / (mSamplingRate/11025);

            try {
                while (!mStopped && mBBIn.length() < minSize) {
                    try { Thread.sleep(25); } catch (InterruptedException ie) { ie.printStackTrace(); }
                    // Pauses once per starvation and zeroes the meter so the level drops during
                    // silence; the track is resumed once the wait ends.
                    if (!track_paused && mBBIn.length() < (buffSize/(mSamplingRate/11025))) {
                        mTrack.pause();
                        track_paused = true;
                        mAmpMedium = 0;
                        VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
                        try { Thread.sleep(25); } catch (InterruptedException ie) { ie.printStackTrace(); }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (track_paused) {
                mTrack.play();
            }
            track_paused = false;

            int l = mBBIn.length();
            int playLength = l;
            // An odd last byte is held back so only whole 16-bit samples are played; for example,
            // 4097 buffered bytes plays 4096.
            if (l%2>0) playLength=l-1;
            byte[] playBytes = mBBIn.getFirstXBytes(playLength);

            // Less than one buffer's worth, as after a stop request or an odd trim, is not played,
            // and the loop re-tests mStopped.
            if (playLength < (buffSize/(mSamplingRate/11025))) {
                continue;
            }
            
            byte[] trackBytes = playBytes;
            if (mSamplingRate == 22050) {
                trackBytes = doubleSample(playBytes);
            }
            
            // The level is measured on the input bytes and playLength, not on the doubled copy.
            analyzeAmplitude(playBytes, 0, playLength);

            VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
            int countBytes = 0;
            try {
                countBytes = mTrack.write(trackBytes, 0, trackBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            if ( countBytes >0 ) {
                // write counts output bytes, so at 22050 Hz half as many input bytes are removed;
                // for example, 4096 written removes 2048.
                mBBIn.removeXBytesFromBeginning(countBytes / (mSamplingRate/11025) );
            }
        }
        try {
            mTrack.stop();
            mTrack.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTrack=null;
        mAmpMedium = 0;
        VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
    }

    public void requestStopAndQuit() {
        mStopped = true;
        mAmpMedium = 0;
        VirtualWalkieTalkiePro.setAmpMedium(mAmpMedium);
    }

    public void clearPlayBuffer() {
        // Drops queued audio; does nothing until run has created the buffer.
        if (mBBIn != null) mBBIn.setLength(0);
    }

    public void putBytesToPlay(byte[] aBytes, int aLength) {

        // Blocks, polling every 25 ms, until append returns true, so the producer waits rather
        // than dropping the bytes.
        while (!mBBIn.append(aBytes, 0, aLength)) {
            try {
                sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public long getAmpMedium() {
        return mAmpMedium;
    }

    /**
     * Averages the absolute value of one little-endian sample every 20 bytes (every tenth sample)
     * and scales it by 10/(count*5), which is 2*sum/count. For example, 2048 bytes with samples of
     * magnitude 1000 reads 102 samples, sum 102000, result 99.
     */
    private void analyzeAmplitude(byte[] aBytes, int offset, int count) {
        short st;
        mAmpMedium = 0;

        for(int j=offset; j < (count-19); j+=20) {
            if (aBytes[j]<0) {
                st=(short)((aBytes[j+1]+1 << 8 )+ aBytes[j]);
            } else {
                st=(short)((aBytes[j+1] << 8 )+ aBytes[j]);
            }
            mAmpMedium += Math.abs(st);
        }
        mAmpMedium = 10 * (mAmpMedium) / (count * 5);
    }
    
    /**
     * The output is twice as long: the sample at j is written twice starting at 2*j. This lets
     * 11025 Hz input fill a 22050 Hz track at the same pitch and speed.
     */
    private byte[] doubleSample(byte[] aPCM) {
        short st1;
        short st2;
        byte b1,b2,b3,b4;
        byte[] returnBytes = new byte[aPCM.length*2];
        
        for(int j=0; j< aPCM.length-1; j+=2) {
            if (aPCM[j]<0) {
                st1=(short)((aPCM[j+1]+1 << 8 )+ aPCM[j]);
            } else {
                st1=(short)((aPCM[j+1] << 8 )+ aPCM[j]);
            }
            st2 = st1;
            b1 = (byte) st1;
            b2 = (byte) (st1 >> 8);
            b3 = (byte) st2;
            b4 = (byte) (st2 >> 8);

            returnBytes[2*j] = b1;
            returnBytes[2*j+1] = b2;
            returnBytes[2*j+2] = b3;
            returnBytes[2*j+3] = b4;
        }
        return returnBytes;
    }
    
}
