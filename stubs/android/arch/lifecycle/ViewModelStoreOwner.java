// Stand-in for android.arch.lifecycle:viewmodel's ViewModelStoreOwner, which the registry does not
// serve; the support library's FragmentActivity implements it.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
