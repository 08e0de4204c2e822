// Stand-in for the Maps SDK's remote marker delegate (com.google.android.gms.maps
// internals, imported here as mapsbase): what MapDelegate hands back; no call of it is made here.
package mapsbase;

import android.os.IInterface;

public interface Marker extends IInterface {
}
