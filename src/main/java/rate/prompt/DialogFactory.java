/*
 * Builds the rating AlertDialog from a DialogConfig. The positive button opens the store page and
 * turns off future prompts. The neutral button records a remind-later time, and the negative
 * button only turns off prompts. Each button then forwards its id to the listener, if one could
 * still be reached when the dialog was built.
 */
package rate.prompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class DialogFactory {
    static Dialog createDialog(final Context context, final DialogConfig dialogConfig) {
        AlertDialog.Builder builder = DialogBuilders.createBuilder(context);
        builder.setMessage(dialogConfig.getMessage(context));
        if (dialogConfig.isShowTitle()) {
            builder.setTitle(dialogConfig.getTitle(context));
        }
        builder.setCancelable(dialogConfig.isCancelable());
        View customView = dialogConfig.getCustomView();
        if (customView != null) {
            builder.setView(customView);
        }
        // Read once at build time: a listener set later is not seen by this dialog, and one
        // collected before this point yields null.
        final DialogListener listener = dialogConfig.getListener();
        builder.setPositiveButton(dialogConfig.getPositiveText(context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;
                // Any platform other than GOOGLEPLAY gets the web intent.
                if (dialogConfig.getPlatform() == StoreType.GOOGLEPLAY) {
                    intent = StoreIntents.getPlayStoreIntent(context);
                } else {
                    intent = StoreIntents.getWebIntent(context);
                }
                context.startActivity(intent);
                // Runs after startActivity, so an exception there leaves prompting enabled.
                AppRatePrefs.setEnabled(context, false);
                if (listener != null) {
                    listener.onButtonClicked(which);
                }
            }
        });
        // A hidden button is not added to the dialog at all, so it has no click handler.
        if (dialogConfig.isShowNeutral()) {
            builder.setNeutralButton(dialogConfig.getNeutralText(context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Leaves prompting enabled, unlike the positive and negative buttons.
                    AppRatePrefs.setRemindLater(context);
                    if (listener != null) {
                        listener.onButtonClicked(which);
                    }
                }
            });
        }
        if (dialogConfig.isShowNegative()) {
            builder.setNegativeButton(dialogConfig.getNegativeText(context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    AppRatePrefs.setEnabled(context, false);
                    if (listener != null) {
                        listener.onButtonClicked(which);
                    }
                }
            });
        }
        return builder.create();
    }
}
