/*
 * Settings for the rating dialog: whether the title and the neutral and negative buttons show,
 * cancelability, store platform, an optional custom view and a listener. Each text is either an
 * explicit string or a resource id from DialogStrings, and the getters resolve it through a
 * Context when read. The listener is held only weakly, so the config does not keep it alive.
 */
package rate.prompt;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class DialogConfig {
    /**
     * Off by default, so a back press or an outside tap does not dismiss the dialog.
     */
    private boolean cancelable = false;
    private View customView;
    /**
     * Once the listener is garbage collected, getListener returns null and button clicks go ahead
     * without a callback.
     */
    private Reference<DialogListener> listenerRef;
    private String messageText = null;
    private int messageResId = DialogStrings.MESSAGE;
    private int negativeResId = DialogStrings.NEGATIVE;
    private String negativeText = null;
    private int neutralResId = DialogStrings.NEUTRAL;
    private String neutralText = null;
    /**
     * Decides which store intent the positive button opens in DialogFactory.
     */
    private StoreType platform = StoreType.GOOGLEPLAY;
    private int positiveResId = DialogStrings.POSITIVE;
    private String positiveText = null;
    private boolean showNegative = true;
    private boolean showNeutral = true;
    private boolean showTitle = true;
    private String titleText = null;
    private int titleResId = DialogStrings.TITLE;

    public boolean isCancelable() {
        return this.cancelable;
    }

    public DialogListener getListener() {
        if (this.listenerRef != null) {
            return this.listenerRef.get();
        }
        return null;
    }

    public String getMessage(Context context) {
        // An explicit text takes precedence, so null text means the default resource string is
        // shown.
        return this.messageText == null ? context.getString(this.messageResId) : this.messageText;
    }

    public String getNegativeText(Context context) {
        return this.negativeText == null ? context.getString(this.negativeResId) : this.negativeText;
    }

    public String getNeutralText(Context context) {
        return this.neutralText == null ? context.getString(this.neutralResId) : this.neutralText;
    }

    public String getPositiveText(Context context) {
        return this.positiveText == null ? context.getString(this.positiveResId) : this.positiveText;
    }

    public StoreType getPlatform() {
        return this.platform;
    }

    public String getTitle(Context context) {
        return this.titleText == null ? context.getString(this.titleResId) : this.titleText;
    }

    public View getCustomView() {
        return this.customView;
    }

    public void setListener(DialogListener dialogListener) {
        // Passing null still stores a reference, whose get then returns null.
        this.listenerRef = new WeakReference<>(dialogListener);
    }

    public void setShowNegative(boolean showNegative) {
        this.showNegative = showNegative;
    }

    public void setShowNeutral(boolean showNeutral) {
        this.showNeutral = showNeutral;
    }

    public boolean isShowNegative() {
        return this.showNegative;
    }

    public boolean isShowNeutral() {
        return this.showNeutral;
    }

    public boolean isShowTitle() {
        return this.showTitle;
    }
}
