// Stand-in for androidx.fragment (not served here): the platform's own fragments do the work.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    /**
     * Returns the platform manager, not androidx's own.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
