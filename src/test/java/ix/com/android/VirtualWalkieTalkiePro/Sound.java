/*
 * Makes and measures test audio. tone writes a sine wave as 16-bit little-endian samples at 11025
 * Hz, and Microphone hands that wave to the app at real-time pace. packets cuts a received stream
 * into 520-byte packets at each PACKETHEADER and decodes their ADPCM, so pitch and rms can compare
 * what arrived with what was sent. packet builds a framed packet going the other way, for
 * injecting into a relay.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

/** Tones of 16-bit little-endian mono PCM at 11025 Hz, and what a test hears of them. */
public class Sound {
    public static byte[] tone(double aFrequency, int aSamples, int aAmplitude) {
        // Two bytes per sample.
        byte[] pcm = new byte[aSamples * 2];
        tone(aFrequency, aAmplitude, 0, pcm, 0, pcm.length);
        return pcm;
    }

    private static void tone(double aFrequency, int aAmplitude, long aFirst, byte[] aPCM, int aOffset, int aSize) {
        for (int i = 0; i < aSize / 2; i++) {
            // Counting from aFirst keeps the phase continuous across calls. Amplitudes above 32767
            // would wrap in the short cast.
            short s = (short) (aAmplitude * Math.sin(2 * Math.PI * aFrequency * (aFirst + i) / 11025));
            // The low byte comes first, then the high byte.
            aPCM[aOffset + 2 * i] = (byte) s;
            aPCM[aOffset + 2 * i + 1] = (byte) (s >> 8);
        }
    }

    /** A microphone for ShadowAudioRecord that hears the tone set, at the pace of real time. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        public volatile double frequency = 440;
        public volatile int amplitude = 8000;
        /** While below 0, what every read returns, such as AudioRecord.ERROR_DEAD_OBJECT. */
        public volatile int error = 0;
        /**
         * The number of samples produced so far, so that consecutive reads form one unbroken wave.
         */
        private long mSample = 0;

        @Override
        public int readInByteArray(byte[] aData, int aOffset, int aSize, boolean aBlocking) {
            if (error < 0) return error;
            tone(frequency, amplitude, mSample, aData, aOffset, aSize);
            mSample += aSize / 2;
            // 22050 bytes make one second (11025 samples of 2 bytes), so a 2048-byte read sleeps
            // about 92 ms.
            try { Thread.sleep(aSize * 1000L / 22050); } catch (InterruptedException e) {}
            return aSize;
        }
    }

    /** The decoded sound of each whole packet in a received stream. */
    public static List<byte[]> packets(byte[] aStream) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets.
        String stream = new String(aStream, StandardCharsets.ISO_8859_1);
        String header = new String(VirtualWalkieTalkiePro.PACKETHEADER, StandardCharsets.ISO_8859_1);
        List<byte[]> packets = new ArrayList<byte[]>();
        // A packet is the 8-byte header followed by 512 ADPCM bytes. The search resumes after each
        // packet, and a header too close to the end to hold 520 bytes is skipped. For example, a
        // header at offset 100 decodes bytes 108 to 619.
        for (int p = stream.indexOf(header); p >= 0 && p + 520 <= aStream.length; p = stream.indexOf(header, p + 520)) {
            packets.add(VWADPCMDecoder.decodeADPCM(Arrays.copyOfRange(aStream, p + 8, p + 520)));
        }
        return packets;
    }

    private static short sample(byte[] aPCM, int aIndex) {
        // Masking the low byte stops sign extension, while shifting the signed high byte keeps the
        // sample's sign.
        return (short) ((aPCM[2 * aIndex] & 0xff) | (aPCM[2 * aIndex + 1] << 8));
    }

    /** The pitch in Hz, from the rising zero crossings. */
    public static double pitch(byte[] aPCM) {
        int n = aPCM.length / 2;
        int crossings = 0;
        for (int i = 1; i < n; i++) {
            // Counts one negative-to-non-negative step per period. For example, 1024 samples of
            // 440 Hz give 40 crossings, so 40 × 11025 / 1024 is about 431 Hz.
            if (sample(aPCM, i - 1) < 0 && sample(aPCM, i) >= 0) crossings++;
        }
        return crossings * 11025.0 / n;
    }

    public static double rms(byte[] aPCM) {
        double sum = 0;
        for (int i = 0; i < aPCM.length / 2; i++) sum += sample(aPCM, i) * (double) sample(aPCM, i);
        return Math.sqrt(sum / (aPCM.length / 2));
    }

    /** A packet as VWEncodeSendThread sends it. */
    public static byte[] packet(long aId, String aNick, String aCountryCode, byte[] aPCM2048) throws Exception {
        // The preheader frames the sender's id, nick and country code, using the platform default
        // charset.
        byte[] preheader = ("###SOH###" + aId + " ### " + aNick + " ### " + aCountryCode + "###EOH###").getBytes();
        byte[] adpcm = VWADPCMEncoder.encodeADPCM(aPCM2048);
        byte[] packet = new byte[preheader.length + 8 + adpcm.length];
        System.arraycopy(preheader, 0, packet, 0, preheader.length);
        System.arraycopy(VirtualWalkieTalkiePro.PACKETHEADER, 0, packet, preheader.length, 8);
        System.arraycopy(adpcm, 0, packet, preheader.length + 8, adpcm.length);
        return packet;
    }
}
