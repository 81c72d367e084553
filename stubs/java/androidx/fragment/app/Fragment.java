// Stand-in for androidx.fragment's Fragment (served only as AARs that Maven cannot put on a class
// path): the framework's fragment, which has every member the project calls.
package androidx.fragment.app;

/**
 * The androidx Fragment does not extend android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {
}
