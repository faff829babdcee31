/*
 * On each tick, run clears every channel's occupied flag. Every fourth tick it also clears the
 * active flags, and every twentieth tick it calls WalkieTalkieServerThread.cleanUnhandled.
 */
package ix.com.WalkieTalkieServer;

import java.util.TimerTask;

public class WTSTimerTask extends TimerTask {
    private int mCounter = 0;
    private int mCounter2 = 0;

    // Methods
    public void run () {
        int z = 0;
        for (z=0; z<WalkieTalkieServerThread.mChannelOccupied.length; z++) {
            // reset occupied flag
            WalkieTalkieServerThread.setChannelOccupied(z, false);
        }
        mCounter = mCounter + 1;
        // The counter runs 1 to 4 and resets on reaching 4, so active flags survive three ticks
        // longer than occupied flags.
        if (mCounter > 3) {
            mCounter = 0;
            for (z=0; z<WalkieTalkieServerThread.mChannelActive.length; z++) {
                // reset active flag
                WalkieTalkieServerThread.setChannelActive(z, false);
            }
        }

        mCounter2 = mCounter2 + 1;
        if (mCounter2 > 19) {
            mCounter2 = 0;
            WalkieTalkieServerThread.cleanUnhandled();
        }
    }
}
