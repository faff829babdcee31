package ix.com.android.VirtualWalkieTalkiePro;

/**
 * Byte queue of fixed capacity, shared between a producing and a consuming thread. Bytes are
 * appended at the end and taken from the beginning.
 */
public class VWByteBuffer {
    /**
     * Room for one 65000-byte read of VWReceiveThread on top of the two packets (2 x 520 bytes)
     * that it may still hold.
     */
    private static final int CAPACITY = 65000 + 2 * 520;

    private final byte[] mBytes = new byte[CAPACITY];
    private int mLength = 0;

    public synchronized int length() {
        return mLength;
    }

    /** A copy of all bytes held. */
    public synchronized byte[] getBytes() {
        return getFirstXBytes(mLength);
    }

    /** A copy of the first aCount bytes, or of all of them when fewer are held. */
    public synchronized byte[] getFirstXBytes(int aCount) {
        byte[] ret = new byte[Math.min(aCount, mLength)];
        System.arraycopy(mBytes, 0, ret, 0, ret.length);
        return ret;
    }

    public synchronized void removeXBytesFromBeginning(int aCount) {
        int count = Math.min(aCount, mLength);
        System.arraycopy(mBytes, count, mBytes, 0, mLength - count);
        mLength = mLength - count;
    }

    /** Keeps the first aLength bytes; 0 empties the buffer. */
    public synchronized void setLength(int aLength) {
        if (aLength < mLength) mLength = aLength;
    }

    /** Returns false, and keeps nothing, when the bytes do not fit. */
    public synchronized boolean append(byte[] aBytes, int aOffset, int aLength) {
        if (mLength + aLength > CAPACITY) return false;
        System.arraycopy(aBytes, aOffset, mBytes, mLength, aLength);
        mLength = mLength + aLength;
        return true;
    }
}
