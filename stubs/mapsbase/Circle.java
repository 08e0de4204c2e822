// Stand-in for the Maps SDK's remote circle delegate (com.google.android.gms.maps
// internals, imported here as mapsbase): what MapDelegate hands back; no call of it is made here.
package mapsbase;

import android.os.IInterface;

public interface Circle extends IInterface {
}
