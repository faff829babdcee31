package ix.com.android.VirtualWalkieTalkiePro;

/**
 * IMA-ADPCM decoder for the blocks of VWADPCMEncoder: each block starts from a fresh ImaState and
 * holds two samples a byte, the first in the high nibble.
 */
public class VWADPCMDecoder {
    /** 512 ADPCM bytes give 2048 bytes of 16-bit little-endian PCM. */
    public static byte[] decodeADPCM(byte[] aADPCM) throws Exception {
        ImaState state = new ImaState();
        byte[] pcm = new byte[aADPCM.length * 4];
        for (int i = 0; i < aADPCM.length; i++) {
            short high = VWADPCMEncoder.decode((aADPCM[i] >> 4) & 0x0f, state);
            short low = VWADPCMEncoder.decode(aADPCM[i] & 0x0f, state);
            pcm[i * 4] = (byte) high;
            pcm[i * 4 + 1] = (byte) (high >> 8);
            pcm[i * 4 + 2] = (byte) low;
            pcm[i * 4 + 3] = (byte) (low >> 8);
        }
        return pcm;
    }
}
