/*
 * Buffers raw 16-bit PCM bytes from a producer and, on its own thread, cuts them into 2048-byte
 * blocks. Each block is compressed to 512 bytes of ADPCM and written to the output stream behind a
 * text header and the packet header. putBytesToSend needs run to have created the buffer first. An
 * IOException from a write sets the flag that isConnectionStateError reports, while other
 * exceptions are only printed.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import java.io.IOException;
import java.io.OutputStream;

public class VWEncodeSendThread extends Thread
{
  private volatile boolean mStopped = false;
  private OutputStream mOut;
  private boolean mConnectionStateError = false;
  private VWByteBuffer mBBIn;
  
  public VWEncodeSendThread(OutputStream aOut)
  {
    mOut = aOut;
  }
  
  public boolean isConnectionStateError()
  {
    return mConnectionStateError;
  }
  
  public void run()
  {
    mBBIn = new VWByteBuffer();
    byte[] encodeBuffer;
    while(! mStopped)
    {
      // wait until 2 x 1024 Bytes; a stop sends nothing of what is left
      while (!mStopped && mBBIn.length() < (2*1024))
      {
        try { Thread.sleep(25); } catch (InterruptedException e) { e.printStackTrace(); }
      }
      // take the next 2 x 1024 bytes
      encodeBuffer = mBBIn.getFirstXBytes(2*1024);
      mBBIn.removeXBytesFromBeginning(encodeBuffer.length);
      sendNow(encodeBuffer);
    }
  }
  
  public void requestStopAndQuit()
  {
    mStopped = true;
  }
  
  public void putBytesToSend(byte[] aData, int length)
  {
    // Retries every 25 ms until append accepts the data, and the caller is blocked meanwhile.
    while (!mBBIn.append(aData, 0, length))
    {
      try { Thread.sleep(25); } catch (InterruptedException e) { e.printStackTrace(); }
    }
  }
  
  private void sendNow(byte[] aBuffer)
  {
    try
    {
      // Integer division gives the number of whole 2048-byte blocks, so a shorter buffer gives
      // zero and nothing is written.
      for (int i  = 0; i < (aBuffer.length/(2*1024)); i++)
      {
        byte[] encodeBuffer = generateByte(aBuffer, i*512*4, 2*1024);
        byte[] encodedBuffer = VWADPCMEncoder.encodeADPCM(encodeBuffer);
        byte[] sendBuffer = concatBytes(VirtualWalkieTalkiePro.PACKETHEADER, encodedBuffer);
        String preheaderstring = "###SOH###"+String.valueOf(VirtualWalkieTalkiePro.mDataConnectionID)+" ### "+VirtualWalkieTalkiePro.mNick+" ### "+VirtualWalkieTalkiePro.mMyCountryCode+"###EOH###";
        byte[] preheader = genByte(preheaderstring);
        sendBuffer = concatBytes(preheader,sendBuffer);
        mOut.write(sendBuffer, 0, sendBuffer.length);
        // The flag is cleared after each successful write, so it reflects only the most recent
        // write attempt.
        mConnectionStateError = false;
      }
    }
    catch (IOException e)
    {
      mConnectionStateError = true;
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }
  
  private byte[] genByte (String aString)
  {
    byte[] ret = new byte[aString.length()];
    for (int i = 0; i < ret.length; i++)
    {
      // Each char keeps only its low 8 bits; for example 'A' (65) becomes byte 65.
      ret[i] = (byte)aString.charAt(i);
    }
    return ret;
  }
  
  private byte[] generateByte(byte[]in, int offset, int len)
  {
    byte[] ret = new byte[len];
    for(int i=0; i<len; i++)  ret[i] = in[i+offset];
    return ret;
  }
  
  private byte[] concatBytes(byte[] in1, byte[] in2)
  {
    byte[] ret = new byte[in1.length+in2.length];
    for (int i = 0; i < in1.length; i++) ret[i] = in1[i];
    for (int i = 0; i < in2.length; i++) ret[i+in1.length] = in2[i];
    return ret;
  }
}
