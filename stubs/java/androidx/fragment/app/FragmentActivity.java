// Stand-in for androidx.fragment's FragmentActivity: an Activity whose support fragment manager is
// the framework's own fragment manager.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    /**
     * The real one returns androidx.fragment.app.FragmentManager, not the framework's.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
