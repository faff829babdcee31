/*
 * Acts on a broadcast only when camera-key push-to-talk is enabled and the app is connected,
 * powered on and not holding focus. In that case it stops the broadcast from going on to later
 * receivers and brings the main activity forward.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VWBroadcastReceiver extends BroadcastReceiver {

  @Override 
  public void onReceive(Context context, Intent intent)   
  {
    if (VirtualWalkieTalkiePro.mUseCameraPTT)
    {
      if (VirtualWalkieTalkiePro.mConnected && VirtualWalkieTalkiePro.mPowerOn && ! VirtualWalkieTalkiePro.mHasRequestedFocus)
      {
        abortBroadcast();
        /* bring the main activity to the front */
        Intent myIntent = new Intent();
        myIntent.setClassName("ix.com.android.VirtualWalkieTalkiePro", 
                              "ix.com.android.VirtualWalkieTalkiePro.VirtualWalkieTalkiePro");
        // A receiver context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(myIntent);
      }
    }
  }

}
