// Stand-in for androidx.fragment (not served here): the platform's own dialog fragment does the work.
package androidx.fragment.app;

import android.content.Context;

/**
 * Unlike androidx, this stub extends the platform dialog fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
