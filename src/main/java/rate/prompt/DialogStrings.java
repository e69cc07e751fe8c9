/*
 * Resource ids for the rate dialog's title and message and its ok, later and never buttons, mapped
 * to positive, neutral and negative.
 */
package rate.prompt;

import com.sysaza.vpn.R;

/**
 * The string resources of the rate dialog.
 */
final class DialogStrings {
    static final int TITLE = R.string.rate_dialog_title;
    static final int MESSAGE = R.string.rate_dialog_message;
    static final int POSITIVE = R.string.rate_dialog_ok;
    static final int NEUTRAL = R.string.rate_dialog_later;
    static final int NEGATIVE = R.string.rate_dialog_never;
}
