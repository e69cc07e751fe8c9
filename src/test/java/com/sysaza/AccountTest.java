/*
 * Robolectric tests of the account entry in MainActivity's more menu. They cover sign-in with an
 * emailed code, codes that must be refused, the sign-up offer to premium clients, and the
 * signed-in dialog's refresh and sign-out buttons. Helpers open the menu's first row, type into
 * the dialog's EditText and press positive, and read the code from the test backend's log. Tests
 * then compare the backend's request counts before and after a step to prove which calls were
 * sent. Replies arrive asynchronously, so each step idles the main looper or waits for a dialog
 * with a given title.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaza.config.ClientManager;
import com.sysaza.vpn.R;

import org.junit.Test;

public class AccountTest extends AppTestBase {
    private MainActivity activity;



    /**
     * The first row's title reads the sign_in string while signed out and the account's email once
     * linked.
     */
    private String firstMoreEntry() {
        activity.findViewById(R.id.moreButton).performClick();
        idle();
        ListView list = latestAlert().getListView();
        // A null convertView makes the adapter inflate a fresh row to read from.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString();
    }

    private void openAccount() {
        activity.findViewById(R.id.moreButton).performClick();
        idle();
        // Row 0 is the account entry, as menuListsFourEntriesWithIcons shows.
        shadowOf(latestAlert().getListView()).performItemClick(0);
        idle();
    }

    private static void enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void requestCode(String email) {
        openAccount();
        enter(waitForDialog(activity, R.string.link_signin_title), email);
        waitForDialog(activity, R.string.link_verify_title);
    }

    private static String mailedCode() {
        String line = AppHarness.lastBackendLine("mail to ");
        // The code is the last space-separated token of the newest "mail to " line, so a line
        // ending in " 482913" yields "482913".
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private void signIn(String email) {
        requestCode(email);
        // latestAlert is the verify dialog that requestCode just waited for.
        enter(latestAlert(), mailedCode());
        waitForDialog(activity, R.string.link_signin_ok_title);
        // The success dialog alone does not show that ClientManager's info has been updated, so
        // this waits for isLinked too.
        AppHarness.waitFor(() -> ClientManager.getInstance().getInfo() != null && ClientManager.getInstance().getInfo().isLinked());
    }

    @Test
    public void signInWithMailedCodeShowsEmailInMenu() {
        activity = startMain();
        assertEquals(activity.getString(R.string.sign_in), firstMoreEntry());
        latestAlert().dismiss();

        long links = backendCount("POST /api/clients/link");
        openAccount();
        enter(waitForDialog(activity, R.string.link_signin_title), "a@b.c");
        assertEquals(links, backendCount("POST /api/clients/link"));

        signIn("user@example.com");
        assertEquals("user@example.com", firstMoreEntry());
    }

    @Test
    public void wrongOrShortCodeFails() {
        activity = startMain();
        requestCode("user@example.com");
        long confirms = backendCount("POST /api/clients/confirm");
        enter(latestAlert(), "123");
        // A three-digit code is refused before any confirm request goes out.
        assertEquals(confirms, backendCount("POST /api/clients/confirm"));

        requestCode("user@example.com");
        // This always enters a code that differs from the mailed one: 999998 if the mail carried
        // 999999, otherwise 999999.
        enter(latestAlert(), mailedCode().equals("999999") ? "999998" : "999999");
        waitForDialog(activity, R.string.link_signin_failed_title);
        // Exactly one confirm request was made, for the wrong code only; the short code sent none.
        assertEquals(confirms + 1, backendCount("POST /api/clients/confirm"));
    }

    @Test
    public void premiumClientIsOfferedSignUp() {
        activity = startMain();
        makePremium();
        openAccount();
        AlertDialog dialog = waitForDialog(activity, R.string.link_signup_title);
        assertEquals(activity.getString(R.string.link_signup), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void linkedClientUpdatesStatusAndSignsOut() {
        activity = startMain();
        signIn("user@example.com");
        latestAlert().dismiss();

        long infos = backendCount("POST /api/clients/info");
        openAccount();
        // The neutral button of the signed-in dialog sends a fresh info request, which the growing
        // count proves.
        waitForDialog(activity, R.string.link_signout_title).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.waitFor(() -> backendCount("POST /api/clients/info") > infos);

        openAccount();
        // The negative button signs out. The wait ends when the stored info is no longer linked,
        // and the menu row returns to sign_in.
        waitForDialog(activity, R.string.link_signout_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> !ClientManager.getInstance().getInfo().isLinked());
        assertEquals(activity.getString(R.string.sign_in), firstMoreEntry());
    }
}
