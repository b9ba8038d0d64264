// Stand-in for android.arch.lifecycle:viewmodel's ViewModelStore, which the registry does not
// serve; the app keeps no view models, so the store holds none.
package android.arch.lifecycle;

public class ViewModelStore {
    /**
     * Empty here; the library's store clears each held view model.
     */
    public final void clear() {
    }
}
