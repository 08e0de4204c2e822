// Stand-in for a Maps SDK internal callback interface (com.google.android.gms.maps.internal,
// imported here as maps.delegate): a parameter type of the delegates' setters; nothing here
// sends it a call.
package maps.delegate;

import android.os.IInterface;

public interface OnInfoWindowCloseListener extends IInterface {
}
