/*
 * Creates the platform AlertDialog builder that the prompt package's dialogs start from.
 */
package rate.prompt;

import android.app.AlertDialog;
import android.content.Context;

final class DialogBuilders {
    static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
