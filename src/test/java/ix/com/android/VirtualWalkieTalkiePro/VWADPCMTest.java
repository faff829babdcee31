/*
 * Checks the ADPCM codec and VWByteBuffer. A 1024-sample tone encoded and decoded must keep its
 * pitch within 25 Hz and its RMS level within 15 %. The buffer must append slices in order, read
 * and trim from the front, and refuse an append beyond its capacity.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VWADPCMTest {
    @Test
    public void toneSurvivesEncodeAndDecode() throws Exception {
        byte[] tone = Sound.tone(440, 1024, 8000);
        byte[] adpcm = VWADPCMEncoder.encodeADPCM(tone);
        // 2048 PCM bytes become 512 ADPCM bytes, half a byte per sample, and decoding restores
        // 2048.
        assertEquals(512, adpcm.length);
        byte[] pcm = VWADPCMDecoder.decodeADPCM(adpcm);
        assertEquals(2048, pcm.length);
        assertEquals(Sound.pitch(tone), Sound.pitch(pcm), 25);
        assertEquals(Sound.rms(tone), Sound.rms(pcm), Sound.rms(tone) * 0.15);
    }

    @Test
    public void byteBufferKeepsOrderAndRefusesWhatDoesNotFit() {
        VWByteBuffer buffer = new VWByteBuffer();
        assertTrue(buffer.append(new byte[] { 9, 1, 2, 3, 9 }, 1, 3));
        assertTrue(buffer.append(new byte[] { 4 }, 0, 1));
        assertArrayEquals(new byte[] { 1, 2 }, buffer.getFirstXBytes(2));
        buffer.removeXBytesFromBeginning(1);
        assertArrayEquals(new byte[] { 2, 3, 4 }, buffer.getBytes());
        // After the trim 3 bytes remain, and 3 + 65000 + 1037 = 66040 still fits. One more byte is
        // refused and leaves the length unchanged.
        assertTrue(buffer.append(new byte[65000], 0, 65000));
        assertTrue(buffer.append(new byte[1037], 0, 1037));
        assertFalse(buffer.append(new byte[1], 0, 1));
        assertEquals(66040, buffer.length());
        buffer.setLength(0);
        assertEquals(0, buffer.length());
    }
}
