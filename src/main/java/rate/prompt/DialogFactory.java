package rate.prompt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class DialogFactory {
    static Dialog createDialog(final Context context, final DialogConfig dialogConfig) {
        AlertDialog.Builder createBuilder = DialogBuilders.createBuilder(context);
        createBuilder.setMessage(dialogConfig.getMessage(context));
        if (dialogConfig.isShowTitle()) {
            createBuilder.setTitle(dialogConfig.getTitle(context));
        }
        createBuilder.setCancelable(dialogConfig.isCancelable());
        View customView = dialogConfig.getCustomView();
        if (customView != null) {
            createBuilder.setView(customView);
        }
        // Read once from the weak reference; if it is already cleared, the buttons run without
        // callbacks
        final DialogListener listener = dialogConfig.getListener();
        createBuilder.setPositiveButton(dialogConfig.getPositiveText(context), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the Play Store for GOOGLEPLAY and the web page otherwise, then disables
                // the prompt for good. If startActivity throws, the prompt stays enabled
                Intent intent;
                if (dialogConfig.getPlatform() == StoreType.GOOGLEPLAY) {
                    intent = StoreIntents.getPlayStoreIntent(context);
                } else {
                    intent = StoreIntents.getWebIntent(context);
                }
                context.startActivity(intent);
                AppRatePrefs.setEnabled(context, false);
                DialogListener dialogListener = listener;
                if (dialogListener != null) {
                    dialogListener.onButtonClicked(i);
                }
            }
        });
        if (dialogConfig.isShowNeutral()) {
            createBuilder.setNeutralButton(dialogConfig.getNeutralText(context), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Leaves the prompt enabled; only the remind-later state is stored
                    AppRatePrefs.setRemindLater(context);
                    DialogListener dialogListener = listener;
                    if (dialogListener != null) {
                        dialogListener.onButtonClicked(i);
                    }
                }
            });
        }
        if (dialogConfig.isShowNegative()) {
            createBuilder.setNegativeButton(dialogConfig.getNegativeText(context), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Disables the prompt without opening any store
                    AppRatePrefs.setEnabled(context, false);
                    DialogListener dialogListener = listener;
                    if (dialogListener != null) {
                        dialogListener.onButtonClicked(i);
                    }
                }
            });
        }
        return createBuilder.create();
    }
}
