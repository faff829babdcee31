package ix.com.android.VirtualWalkieTalkiePro;

/**
 * IMA-ADPCM encoder. Every call to encodeADPCM starts from a fresh ImaState, so each returned
 * block can be decoded on its own without earlier blocks.
 */
public class VWADPCMEncoder {
	/**
	 * Step sizes for step index 0..88. The decoder clamps the index to this range.
	 */
	final static int[] mStepSizeTable =
			{ 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
					37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130,
					143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
					449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
					1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
					3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
					8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500,
					20350, 22385, 24623, 27086, 29794, 32767 };

	/**
	 * Indexed by the full nibble, sign bit included, so entries 8..15 repeat 0..7. Small
	 * magnitudes shrink the step and large ones grow it.
	 */
	final static int[] mIndexAdjustTable =
			{ -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * Encode an IMA-ADPCM nibble
	 *
	 * @param sample "to code" ADPCM short sample
	 * @return 4 bit IMA-ADPCM sample
	 * @throws Exception
	 */
	private static int encode(short sample, ImaState aState) throws Exception {
		// 4 bit ADPCM sample (one of 16)
		int code = 0;

		// The step is read before the state is updated. The decoder must read it the same way to
		// stay in sync.
		int step = mStepSizeTable[aState.index];
		// The difference is computed against the reconstructed value, not the previous input
		// sample, so quantization error cannot build up.
		int diff = sample - aState.previousValue;

		// Set the sign bit
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}

		// Determine value of first 3 bits
		if (diff >= step) {
			code |= 4;
			diff -= step;
		}

		// The three magnitude bits stand for step, step/2 and step/4. Example: with step 16 and
		// diff 21, the code is 4|1 = 5.
		step >>= 1;

		if (diff >= step) {
			code |= 2;
			diff -= step;
		}

		step >>= 1;

		if (diff >= step) {
			code |= 1;
			diff -= step;
		}

		// Apply code to ADPCM state
		decode(code, aState);
		// The state has already been advanced by decode(), which mirrors exactly what the receiver
		// will compute.
		return code;
	}

	/**
	 * Decodes a single IMA ADPCM nibble to a signed short value. Stores the
	 * output value and index in the ADPCM state. Returns the uncompressed
	 * nibble value.
	 *
	 * @param aCompressedNibble 4 bit adpcm value
	 * @return The uncompressed nibble value converted to linear PCM signed
	 * 16-bit sample value
	 * @throws Exception
	 */
	static short decode(int aCompressedNibble, ImaState aState) throws Exception {
		int step = mStepSizeTable[aState.index];

		// Make the difference
		int difference = step >> 3;

		if ((aCompressedNibble & 1) > 0) {
			difference += step >> 2;
		}
		if ((aCompressedNibble & 2) > 0) {
			difference += step >> 1;
		}
		if ((aCompressedNibble & 4) > 0) {
			difference += step;
		}
		if ((aCompressedNibble & 8) > 0) {
			difference = -difference;
		}

		// This can exceed the short range before the clamp below, which keeps the value within 16
		// bits.
		aState.previousValue += difference;

		// Clamp output value to range: Max int16 value (32767) or min value
		// (-32768)
		if (aState.previousValue > Short.MAX_VALUE) {
			aState.previousValue = Short.MAX_VALUE;
		} else if (aState.previousValue < Short.MIN_VALUE) {
			aState.previousValue = Short.MIN_VALUE;
		}

		// Adjust index
		aState.index += mIndexAdjustTable[aCompressedNibble];

		// Clamp index range: 0 to 88
		if (aState.index < 0) {
			aState.index = 0;
		} else if (aState.index > 88) {
			aState.index = 88;
		}

		// Return the decompressed value
		return (short) aState.previousValue;
	}

	/**
	 * Encodes an array of 16bit little-endian signed PCM samples into an array
	 * of IMA-ADPCM 4bit samples, starting from a fresh ADPCM state.
	 *
	 * @throws Exception
	 */
	public static byte[] encodeADPCM(byte[] data2send) throws Exception {
		short val1;
		short val2;
		short val3;
		short val4;
		byte pos1;
		byte pos2;
		ImaState adpcmstate = new ImaState();
		// Output is 4 bits per 16-bit sample, so 4 input bytes give 1 output byte. 2048 bytes give
		// 512.
		byte[] dataadpcm = new byte[(data2send.length / 4)];
		// Works on 8 bytes (four samples) at a time. Trailing bytes that do not fill a group are
		// ignored.
		for (int i = 0; i < data2send.length - 7; i = i + 8) {
			int adval1 = 0;
			int adval2 = 0;
			int adval3 = 0;
			int adval4 = 0;
			// A negative low byte sign-extends when added. Adding 1 to the high byte before
			// shifting cancels the borrow of 256.
			if (data2send[i] < 0) {
				val1 = (short) (((data2send[i + 1]) + 1 << 8) + (data2send[i]));
			} else {
				val1 = (short) (((data2send[i + 1]) << 8) + (data2send[i]));
			}
			if (data2send[i + 2] < 0) {
				val2 = (short) (((data2send[i + 3]) + 1 << 8) + (data2send[i + 2]));
			} else {
				val2 = (short) (((data2send[i + 3]) << 8) + (data2send[i + 2]));
			}
			if (data2send[i + 4] < 0) {
				val3 = (short) (((data2send[i + 5]) + 1 << 8) + (data2send[i + 4]));
			} else {
				val3 = (short) (((data2send[i + 5]) << 8) + (data2send[i + 4]));
			}
			if (data2send[i + 6] < 0) {
				val4 = (short) (((data2send[i + 7]) + 1 << 8) + (data2send[i + 6]));
			} else {
				val4 = (short) (((data2send[i + 7]) << 8) + (data2send[i + 6]));
			}
			adval1 = encode(val1, adpcmstate);
			adval2 = encode(val2, adpcmstate);
			adval3 = encode(val3, adpcmstate);
			adval4 = encode(val4, adpcmstate);
			// The first sample of each pair goes in the high nibble.
			pos1 = (byte) ((adval1 << 4) + adval2);
			pos2 = (byte) ((adval3 << 4) + adval4);
			dataadpcm[i / 4] = pos1;
			dataadpcm[i / 4 + 1] = pos2;
		}
		return dataadpcm;
	}
}
