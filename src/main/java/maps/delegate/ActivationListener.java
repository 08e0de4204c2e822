/*
 * Callback interface with one activate and one deactivate hook; MapDelegate.setLocationSource
 * accepts it.
 */
package maps.delegate;

import android.os.IInterface;

public interface ActivationListener extends IInterface
{
    void activate(final Activation p0);
    
    void deactivate();
}
