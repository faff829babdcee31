/*
 * Mutable pair of index and previous value, both starting at zero.
 */
package ix.com.android.VirtualWalkieTalkiePro;

class ImaState {
    int   index;
    int   previousValue;

    ImaState () {
        index = 0;
        previousValue = 0;
    }
}
