// Stand-in for Play services' OnDelegateCreatedListener (com.google.android.gms.dynamic,
// imported here as v0.e_2): told the lifecycle delegate once it is made.
package v0;

public interface e_2 {
    void a(c_2 delegate);
}
