package rate.prompt;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Only the listener and the negative and neutral flags have setters; the other fields keep their
 * defaults, so the dialog is never cancelable and always has a title
 */
final class DialogConfig {
    private boolean cancelable = false;
    private View customView;
    /**
     * Held weakly: the caller must keep its own reference or callbacks stop
     */
    private Reference<DialogListener> listenerRef;
    private String messageText = null;
    private int messageResId = DialogStrings.MESSAGE;
    private int negativeResId = DialogStrings.NEGATIVE;
    private String negativeText = null;
    private int neutralResId = DialogStrings.NEUTRAL;
    private String neutralText = null;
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
        Reference<DialogListener> reference = this.listenerRef;
        if (reference != null) {
            return (DialogListener) reference.get();
        }
        return null;
    }

    public String getMessage(Context context) {
        // A null text falls back to its string resource; the other text getters follow the same
        // rule
        return this.messageText == null ? context.getString(this.messageResId) : this.messageText;
    }

    public String getNegativeText(Context context) {
        String str = this.negativeText;
        return str == null ? context.getString(this.negativeResId) : str;
    }

    public String getNeutralText(Context context) {
        String str = this.neutralText;
        return str == null ? context.getString(this.neutralResId) : str;
    }

    public String getPositiveText(Context context) {
        String str = this.positiveText;
        return str == null ? context.getString(this.positiveResId) : str;
    }

    public StoreType getPlatform() {
        return this.platform;
    }

    public String getTitle(Context context) {
        String str = this.titleText;
        return str == null ? context.getString(this.titleResId) : str;
    }

    public View getCustomView() {
        return this.customView;
    }

    public void setListener(DialogListener dialogListener) {
        this.listenerRef = new WeakReference(dialogListener);
    }

    public void setShowNegative(boolean z) {
        this.showNegative = z;
    }

    public void setShowNeutral(boolean z) {
        this.showNeutral = z;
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
