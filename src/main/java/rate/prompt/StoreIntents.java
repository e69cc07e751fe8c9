/*
 * Builds view intents for the app's own store listing from its package name: a market URI for the
 * store app and an https page for a browser.
 */
package rate.prompt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open the app's store page, in the store app or on the web.
 */
final class StoreIntents {
    static Intent getPlayStoreIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    static Intent getWebIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
    }
}
