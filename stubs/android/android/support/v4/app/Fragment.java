// Stand-in for the support library's Fragment: the framework Fragment, hosted by the activity's
// FragmentManager.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
