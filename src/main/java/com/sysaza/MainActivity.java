/*
 * Drives the main VPN screen: taps on the switch or the toggle flip a stored on/off flag and ask
 * VpnManager to connect or disconnect. VpnManager, ConfigManager and ClientManager notify this
 * activity as an Observer, and update routes each notification to a handler. That handler
 * reconciles the flag with the real status, redraws the views and may show an interstitial or the
 * purchase screen. Account linking is a chain of dialogs (email, then numeric code) over ApiClient
 * callbacks, sharing one progress spinner. Config and client observers live from onCreate to
 * onDestroy, while the VPN observer and service binding follow onStart and onStop.
 */
package com.sysaza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.reflect.TypeToken;
import com.sysaza.ads.InterstitialLoader;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.CommonPrefs;
import com.sysaza.config.ConfigManager;
import com.sysaza.connection.VpnManager;
import com.sysaza.connection.VpnStatus;
import com.sysaza.models.ClientInfo;
import com.sysaza.models.Config;
import com.sysaza.models.Link;
import com.sysaza.models.VpnRegion;
import com.sysaza.vpn.R;

import rate.prompt.RateManager;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Also acts as listener for the locations and more dialog fragments, receiving region choices and
 * the account link action.
 */
public class MainActivity extends BaseActivity implements Observer, LocationsDialogFragment.LocationsDialogFragmentInteractionListener, MoreDialogFragment.MoreDialogFragmentInteractionListener {

    /**
     * This switch and the toggle button below share vpnSwitchListener, so either control flips the
     * same stored flag.
     */
    private Switch vpnSwitch;
    private ToggleButton vpnToggleButton;
    private TextView statusTextView;
    private Button regionButton;
    private Button purchaseButton;
    private RadioGroup protocolGroup;
    private RadioButton udpRadio;
    private RadioButton tcpRadio;
    /**
     * Created in onCreate; most methods return early while it is null.
     */
    private VpnManager vpnManager;
    /**
     * Interstitials for after a connection and after a disconnection; created lazily by loadAds
     * and destroyed and nulled by releaseAds.
     */
    private InterstitialLoader onConsAd;
    private InterstitialLoader offConsAd;
    /**
     * Non-null only while a spinner is showing, so showProgress and dismissProgress keep at most
     * one spinner at a time.
     */
    private ProgressDialog progressDialog;

    /**
     * Ignores isChecked and inverts the stored flag instead, so the tapped widget's own state
     * never decides the action; refreshUi later resets both widgets from the flag and the status.
     */
    private final CompoundButton.OnCheckedChangeListener vpnSwitchListener
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For example, a stored false becomes true and calls enableVpn, whatever position the
            // tapped control reports.
            boolean newValue = !CommonPrefs.getPrefs().getBoolean("MainActivity.vpnSwitch", false);
            CommonPrefs.getPrefs().edit().putBoolean("MainActivity.vpnSwitch", newValue).apply();

            if (newValue)
                enableVpn();
            else
                disableVpn();
        }
    };

    /**
     * A linked client gets the sign-out dialog; a missing or unlinked client info gets the sign-in
     * dialog.
     */
    private void handleAccountClick() {
        ClientInfo clientInfo = ClientManager.getInstance().getInfo();
        if (clientInfo != null && clientInfo.isLinked()) {
            showSignOutDialog();
        } else {
            showSignInDialog();
        }
    }

    /**
     * Second step of linking, reached after linkEmail succeeds: the user types the numeric code
     * and ApiClient.confirmCode checks it.
     */
    private void showLinkCodeDialog() {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(R.string.link_code_placeholder);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.link_verify_title)
                .setMessage(R.string.link_verify_body)
                .setView(editText)
                .setPositiveButton(R.string.link_verify,
                        (dialog, which) -> {
                            String linkCode = editText.getText().toString();
                            // Codes of three or fewer characters send nothing; for example "123"
                            // makes no request while "1234" does.
                            if (linkCode.length() > 3) {
                                dialog.cancel();
                                showProgress();
                                // On success ClientManager is asked to reload client info before
                                // the result dialog is shown.
                                ApiClient.getInstance().confirmCode(linkCode, new ApiCallback<Link>() {
                                    @Override
                                    public Type responseType() {
                                        // The anonymous TypeToken subclass captures Link as the
                                        // Gson type for the response.
                                        return new TypeToken<Link>() {
                                        }.getType();
                                    }

                                    @Override
                                    public void onResult(Link result, Exception error) {
                                        // Dismissed first in both outcomes so the spinner never
                                        // stays over the result dialog.
                                        dismissProgress();
                                        String title;
                                        String body;
                                        int icon;
                                        // An error or a null result both count as failure.
                                        if (error == null && result != null) {
                                            ClientManager.getInstance().refreshInfo();
                                            title = getString(R.string.link_signin_ok_title);
                                            body = getString(R.string.link_signin_ok_body);
                                            icon = android.R.drawable.ic_dialog_info;
                                        } else {
                                            title = getString(R.string.link_signin_failed_title);
                                            body = getString(R.string.link_signin_failed_body);
                                            icon = android.R.drawable.ic_dialog_alert;
                                        }
                                        showMessageDialog(title, body, icon);
                                    }
                                });
                            }
                        })
                .setNeutralButton(R.string.button_cancel_title, (dialog, which) -> dialog.cancel())
                .setIcon(android.R.drawable.ic_dialog_info)
                .create();

        // The window is null-checked before the soft keyboard is forced visible, so the field is
        // ready to type into when the dialog opens.
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    /**
     * Destroys and nulls both loaders so a later loadAds builds fresh ones; runs when ads are off
     * or the client is premium, and in onDestroy.
     */
    private void releaseAds() {
        if (onConsAd != null) {
            onConsAd.destroy();
            onConsAd = null;
        }

        if (offConsAd != null) {
            offConsAd.destroy();
            offConsAd = null;
        }
    }

    /**
     * Does nothing when no spinner exists, so the delayed calls from the sign-out dialog can run
     * after another dismissal.
     */
    private void dismissProgress() {
        if (progressDialog == null)
            return;

        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * First step of linking: valid client info switches the wording to sign-up, the email is
     * posted with ApiClient.linkEmail, and success leads on to showLinkCodeDialog.
     */
    private void showSignInDialog() {
        Boolean signup = ClientManager.getInstance().isInfoValid();
        String title = getString(signup ? R.string.link_signup_title : R.string.link_signin_title);
        String body = getString(R.string.link_signin_body);
        String button = getString(signup ? R.string.link_signup : R.string.link_signin);

        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint(R.string.link_email_placeholder);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setView(editText)
                .setPositiveButton(button,
                        (dialog, which) -> {
                            String email = editText.getText().toString();
                            // Emails of five or fewer characters send nothing; for example a
                            // five-character entry is dropped while a six-character one is sent.
                            if (email.length() > 5) {
                                dialog.cancel();
                                showProgress();
                                ApiClient.getInstance().linkEmail(email, new ApiCallback<Link>() {
                                    @Override
                                    public Type responseType() {
                                        return new TypeToken<Link>() {
                                        }.getType();
                                    }

                                    @Override
                                    public void onResult(Link result, Exception error) {
                                        dismissProgress();
                                        // Success moves on to the code dialog; any error or null
                                        // result shows the failure message instead.
                                        if (error == null && result != null) {
                                            showLinkCodeDialog();
                                        } else {
                                            showMessageDialog(
                                                    getString(R.string.link_signin_failed_title),
                                                    getString(R.string.link_signin_failed_body),
                                                    android.R.drawable.ic_dialog_alert
                                            );
                                        }
                                    }
                                });
                            }
                        })
                .setNeutralButton(R.string.button_cancel_title, (dialog, which) -> dialog.cancel())
                .setIcon(android.R.drawable.ic_dialog_info)
                .create();

        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    /**
     * Premium status may have changed, so the button label is reset and loadAds either prepares or
     * releases the interstitials.
     */
    private void onClientInfoChanged() {
        updatePremiumButton();
        loadAds();
    }

    /**
     * Ignored until a config exists; then ad settings and the region button are refreshed from it.
     */
    private void onConfigChanged() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null)
            return;

        loadAds();
        updateRegion();
    }

    /**
     * Receives the reason string passed through update. It settles the stored switch flag against
     * the actual status, reports failures and redraws the views. On a connect or disconnect that
     * Analytics counts, it may then show the purchase screen or an interstitial.
     */
    private void onVpnStateChanged(String reason) {
        if (vpnManager == null)
            return;

        VpnStatus status = vpnManager.getStatus();
        boolean vpnSwitchOld = CommonPrefs.getPrefs().getBoolean("MainActivity.vpnSwitch", false);

        // When connected or fully inactive, and once a config exists, the config and any expired
        // client info are refreshed.
        if ((status.isConnected() || !status.isActive()) && ConfigManager.getInstance().getConfig() != null) {
            ConfigManager.getInstance().update();
            ClientManager.getInstance().refreshInfoIfExpired();
        }
        // Location is refreshed only when the VPN is neither active nor connecting.
        if (!status.isActive() && !status.isConnecting()) {
            ClientManager.getInstance().refreshLocationIfExpired();
        }

        // Checked in order: an invalid status clears the flag and logs a failure; an active VPN
        // with the flag off sets the flag so the UI matches; an inactive VPN with the flag still
        // on clears it.
        if (status.isInvalid()) {
            CommonPrefs.getPrefs().edit().putBoolean("MainActivity.vpnSwitch", false).apply();
            Analytics.getInstance().onConnectionFailed(reason);
        } else if (!vpnSwitchOld && status.isActive()) {
            CommonPrefs.getPrefs().edit().putBoolean("MainActivity.vpnSwitch", true).apply();
        } else if (vpnSwitchOld && !status.isActive()) {
            // vpn went down while the switch was on - drop vpn flag

            CommonPrefs.getPrefs().edit().putBoolean("MainActivity.vpnSwitch", false).apply();

            // Only a status level of app_level shows the failure alert; other levels just clear
            // the flag and log the event.
            if (status.getLevel().equals("app_level")) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.connection_failed_title)
                        .setMessage(R.string.connection_failed_message)
                        .setPositiveButton(R.string.button_close_title, (dialog, which) -> dialog.cancel())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .create().show();
            }

            Analytics.getInstance().onConnectionFailed(reason);
        }

        // Runs after the flag is settled because refreshUi reads it.
        refreshUi();

        // Analytics.onConnected and onDisconnected gate the extra screens, which appear only when
        // they return true. On connect, the purchase screen takes precedence over the connect
        // interstitial. loadAds runs first so a loader exists.
        if (status.isConnected() && Analytics.getInstance().onConnected(reason)) {
            loadAds();
            if (showPurchaseInterval()) return;
            if (showInterstitial("ca-app-pub-0000000000000000/0000000001")) return;
        } else if (!status.isActive() && Analytics.getInstance().onDisconnected()) {
            loadAds();
            showInterstitial("ca-app-pub-0000000000000000/0000000002");
        }
    }

    /**
     * Ads are released when there is no config or ads section, the enabled value is zero or less,
     * or client info is valid; otherwise each loader whose interval is positive is created once
     * and asked to load.
     */
    private void loadAds() {
        Config config = ConfigManager.getInstance().getConfig();

        if (config == null || config.getAds() == null || config.getAds().getEnabled() <= 0 || ClientManager.getInstance().isInfoValid()) {
            releaseAds();
            return;
        }

        if (config.getAds().getOnConsInterval() > 0) {
            if (onConsAd == null)
                onConsAd = new InterstitialLoader(this, "ca-app-pub-0000000000000000/0000000001");
            onConsAd.load(this);
        }

        if (config.getAds().getOffConsInterval() > 0) {
            if (offConsAd == null)
                offConsAd = new InterstitialLoader(this, "ca-app-pub-0000000000000000/0000000002");
            offConsAd.load(this);
        }
    }

    /**
     * Sets the rate prompt to wait three days and three launches with a three-day reminder, logs
     * each button choice, records this launch and returns whether a prompt was shown.
     */
    private boolean showRateDialog() {
        RateManager rateManager = RateManager.getInstance(this);
        rateManager.setMinDays(3);
        rateManager.setMinLaunches(3);
        rateManager.setReminderDays(3);
        rateManager.setShowNeutral(true);
        rateManager.setShowNegative(false);
        rateManager.setForced(false);
        rateManager.setListener((which) ->
                Analytics.logEvent("select_content",
                        "content_type", "rate_app",
                        "item_id", Integer.toString(which)));
        rateManager.recordLaunch();
        return RateManager.showIfNeeded(this);
    }

    /**
     * Shows an ad only when the connection count is a multiple of the matching interval and that
     * loader has finished loading. For example, an on-connection interval of 3 qualifies counts 3,
     * 6 and 9 but not 4. An unrecognized ad unit id leaves ad null and returns false.
     */
    private boolean showInterstitial(String adUnitId) {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null || config.getAds() == null || config.getAds().getEnabled() <= 0 || ClientManager.getInstance().isInfoValid())
            return false;

        int count = Analytics.getInstance().getConnectionsCount();

        InterstitialLoader ad = null;
        if (adUnitId.equals("ca-app-pub-0000000000000000/0000000001")) {
            if (config.getAds().getOnConsInterval() > 0 && count % config.getAds().getOnConsInterval() == 0)
                ad = onConsAd;
        } else if (adUnitId.equals("ca-app-pub-0000000000000000/0000000002")) {
            if (config.getAds().getOffConsInterval() > 0 && count % config.getAds().getOffConsInterval() == 0)
                ad = offConsAd;
        }

        if (ad != null && ad.isLoaded()) {
            ad.show(this);
            return true;
        }

        return false;
    }

    private void showMessageDialog(String title, String body, int icon) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.button_close_title, (dialog, which) -> dialog.cancel())
                .setIcon(icon)
                .create().show();
    }

    /**
     * Returns early when a spinner already exists; the spinner cannot be cancelled by the user, so
     * only dismissProgress removes it.
     */
    private void showProgress() {
        if (progressDialog != null)
            return;
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        progressDialog = dialog;
    }

    /**
     * Opens the purchase screen in non-trial mode.
     */
    private void openPurchase() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("trial", false);
        startActivity(intent);
    }

    /**
     * Same counting rule as the interstitials: with an interval of 5, the purchase screen opens on
     * connection counts 5, 10 and 15. A non-positive interval or valid client info turns it off.
     */
    private boolean showPurchaseInterval() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null || config.getPurchaseOnConsInterval() <= 0 || ClientManager.getInstance().isInfoValid())
            return false;
        int interval = config.getPurchaseOnConsInterval();
        int count = Analytics.getInstance().getConnectionsCount();
        if (count % interval != 0)
            return false;
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("trial", false);
        startActivity(intent);
        return true;
    }

    /**
     * Opens the purchase screen in trial mode at most once per week, using the stored time of the
     * last show. The stored default of 0 lets the first launch pass. For example, a last show 6
     * days ago returns false, while 8 days ago shows it again.
     */
    private boolean showTrialOnStart() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null || config.getFreeTrialOnStart() <= 0 || ClientManager.getInstance().isInfoValid())
            return false;
        long last = CommonPrefs.getPrefs().getLong("MainActivity.lastTrialOnStart", 0);
        Date now = new Date();
        if (now.getTime() - last < DateUtils.WEEK_IN_MILLIS)
            return false;
        // The time is saved before the activity starts, so the week counts from this show.
        CommonPrefs.getPrefs().edit().putLong("MainActivity.lastTrialOnStart", now.getTime()).apply();
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("trial", true);
        startActivity(intent);
        return true;
    }

    /**
     * Logs the start before asking VpnManager to connect with this activity; onActivityResult
     * forwards activity results back to VpnManager.
     */
    private void enableVpn() {
        if (vpnManager != null) {
            Analytics.getInstance().onStartConnection();
            vpnManager.requestConnect(this);
        }
    }

    private void disableVpn() {
        if (vpnManager != null) {
            Analytics.getInstance().onStopConnection();
            vpnManager.disconnect();
        }
    }

    /**
     * Offers three choices: cancel, re-check status by reloading client info, or unlink through
     * ApiClient. Both reload paths keep the spinner up for a fixed second instead of waiting for
     * the reload.
     */
    private void showSignOutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.link_signout_title)
                .setMessage(R.string.link_signout_body)
                .setPositiveButton(R.string.button_cancel_title, (dialog, which) -> dialog.cancel())
                .setNeutralButton(R.string.link_update_status, (dialog, which) -> {
                    dialog.cancel();
                    showProgress();
                    ClientManager.getInstance().refreshInfo();
                    // The Handler binds to the current thread's looper, here the main thread that
                    // runs the click.
                    new Handler().postDelayed(this::dismissProgress, 1000);
                })
                .setNegativeButton(R.string.link_signout_title, (dialog, which) -> {
                    dialog.cancel();
                    showProgress();
                    ApiClient.getInstance().unlink(new ApiCallback<Link>() {
                        @Override
                        public Type responseType() {
                            return new TypeToken<Link>() {
                            }.getType();
                        }

                        @Override
                        public void onResult(Link result, Exception error) {
                            // Client info is reloaded whatever the unlink result.
                            ClientManager.getInstance().refreshInfo();
                            new Handler().postDelayed(
                                    MainActivity.this::dismissProgress, 1000);
                        }
                    });
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Redraws the controls from the stored flag and VpnManager status: the switch shows the flag,
     * while the toggle shows whether the VPN is connected.
     */
    private void refreshUi() {
        if (vpnManager == null)
            return;

        VpnStatus status = vpnManager.getStatus();
        boolean vpnSwitchOn = CommonPrefs.getPrefs().getBoolean("MainActivity.vpnSwitch", false);

        // Each listener is detached while its checked state is set, so this programmatic change
        // does not flip the flag and start or stop the VPN.
        vpnSwitch.setOnCheckedChangeListener(null);
        vpnSwitch.setChecked(vpnSwitchOn);
        vpnSwitch.setOnCheckedChangeListener(vpnSwitchListener);

        vpnToggleButton.setOnCheckedChangeListener(null);
        vpnToggleButton.setChecked(status.isConnected());
        vpnToggleButton.setOnCheckedChangeListener(vpnSwitchListener);

        // While connecting, the toggle background becomes an animation that is started; otherwise
        // the selector background replaces it.
        if (status.isConnecting()) {
            vpnToggleButton.setBackgroundResource(R.drawable.connect); // start the connecting animation
            ((AnimationDrawable) vpnToggleButton.getBackground()).start();
        } else {
            vpnToggleButton.setBackgroundResource(R.drawable.vpn_toggle_selector);
        }

        // An invalid status shows the grant-permission notice; with the flag off it shows tap to
        // connect; with the flag on it shows connected, connecting or disconnected. The color
        // defaults to inactive.
        String statusText;
        int color = ContextCompat.getColor(this, R.color.statusInactive);
        if (status.isInvalid()) {
            statusText = getString(R.string.grant_vpn_to_continue);
            color = ContextCompat.getColor(this, R.color.statusNotice);
        } else {
            if (!vpnSwitchOn) {
                statusText = getString(R.string.tap_to_connect);
            } else {
                if (status.isConnected()) {
                    statusText = getString(R.string.status_connected);
                    color = ContextCompat.getColor(this, R.color.statusActive);
                } else if (status.isConnecting()) {
                    statusText = getString(R.string.status_connecting);
                    color = ContextCompat.getColor(this, R.color.statusNotice);
                } else {
                    statusText = getString(R.string.status_disconnected);
                }
            }
        }

        // The border is recolored only when the background is a GradientDrawable.
        Drawable background = statusTextView.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setStroke(2, color);
        }
        statusTextView.setTextColor(color);

        statusTextView.setText(statusText);

        // The radio selection follows the stored protocol; any value other than oTCP or oUDP
        // leaves the group unchanged.
        String protocol = ConfigManager.getInstance().getProtocol();
        if (Objects.equals(protocol, "oTCP")) {
            protocolGroup.check(tcpRadio.getId());
        } else if (Objects.equals(protocol, "oUDP")) {
            protocolGroup.check(udpRadio.getId());
        }
    }

    /**
     * Sets the region button from the stored region code. No code shows the select prompt with a
     * stub flag; otherwise the region's name and flag are shown. Nothing changes without a config
     * or when the config returns no region.
     */
    private void updateRegion() {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null)
            return;

        String regionCode = ConfigManager.getInstance().getRegionCode();
        VpnRegion region = config.getRegion(regionCode);

        if (region == null)
            return;

        if (regionCode == null) {
            regionButton.setText(R.string.select_location);
            regionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_stub_flat, 0, 0, 0);
        } else {
            // The appended character is a down-pointing triangle after the name.
            regionButton.setText(region.getBestName(this).concat(" \u25BC"));
            regionButton.setCompoundDrawablesWithIntrinsicBounds(region.getLocalDrawable(this), null, null, null);
        }
    }

    /**
     * Shows the premium label for valid client info and the go-premium label otherwise.
     */
    private void updatePremiumButton() {
        purchaseButton.setText(ClientManager.getInstance().isInfoValid() ? R.string.main_premium : R.string.go_premium);
    }

    @Override
    public void onLinkSelected() {
        handleAccountClick();
    }

    /**
     * Picking the current region (case-insensitive) does nothing. A premium region without valid
     * client info opens the purchase screen instead of switching. Otherwise the code is stored,
     * the button updated and the choice logged.
     */
    @Override
    public void onRegionSelected(VpnRegion region) {
        Config config = ConfigManager.getInstance().getConfig();
        if (config == null)
            return;

        String regionCode = ConfigManager.getInstance().getRegionCode();
        if (regionCode != null && regionCode.equalsIgnoreCase(region.getCode()))
            return;

        if (region.isPremium() && !ClientManager.getInstance().isInfoValid()) {
            openPurchase();
            return;
        }

        ConfigManager.getInstance().setRegionCode(region.getCode());
        updateRegion();


        Analytics.logEvent("select_content",
                "content_type", "location",
                "item_id", region.getCode());

        // An active VPN is disconnected rather than reconnected to the new region; an inactive one
        // is started.
        if (vpnManager != null) {
            if (vpnManager.getStatus().isActive()) {
                disableVpn();
            } else {
                enableVpn();
            }
        }
    }

    /**
     * Passes every activity result to VpnManager together with this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (vpnManager != null) {
            vpnManager.onActivityResult(this, requestCode, resultCode, intent);
        }
    }

    /**
     * Views are wired before VpnManager and the observers because the refresh calls at the end
     * read these fields. At the end, either the weekly trial screen or the rate prompt can appear,
     * never both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        vpnSwitch = findViewById(R.id.vpnSwitch);
        vpnSwitch.setOnCheckedChangeListener(vpnSwitchListener);
        vpnToggleButton = findViewById(R.id.vpnToggleButton);
        vpnToggleButton.setOnCheckedChangeListener(vpnSwitchListener);
        statusTextView = findViewById(R.id.statusTextView);
        ImageButton moreButton = findViewById(R.id.moreButton);
        moreButton.setOnClickListener(view -> MoreDialogFragment.newInstance().show(getSupportFragmentManager(), "more"));
        regionButton = findViewById(R.id.regionButton);
        // A null transformation shows the label text as set, without the button's default
        // transformation.
        regionButton.setTransformationMethod(null);
        regionButton.setOnClickListener(view -> LocationsDialogFragment.newInstance().show(getSupportFragmentManager(), "locations"));
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setTransformationMethod(null);
        purchaseButton.setOnClickListener(view -> {
            // Premium users see the expiry date with an upgrade option; others go straight to
            // purchase.
            if (ClientManager.getInstance().isInfoValid()) {
                // The expiration is multiplied by 1000, so it is taken as seconds; for example
                // 86400 becomes 86400000 ms.
                Date expire = new Date(ClientManager.getInstance().getExpirationTime() * 1000L);
                DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.main_premium)
                        .setMessage(MainActivity.this.getResources().
                                getString(R.string.main_premium_expiration, dateFormat.format(expire)))
                        .setPositiveButton(R.string.button_close_title, (DialogInterface dialog, int which) -> dialog.cancel())
                        .setNeutralButton(R.string.main_upgrade_downgrade, (DialogInterface dialog, int which) -> {
                            dialog.cancel();
                            openPurchase();
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } else {
                openPurchase();
            }
        });
        protocolGroup = findViewById(R.id.protocolGroup);
        udpRadio = findViewById(R.id.udpRadio);
        tcpRadio = findViewById(R.id.tcpRadio);

        vpnManager = new VpnManager();
        vpnManager.init(getApplicationContext());

        // These observers stay for the activity's lifetime and are removed in onDestroy; the VPN
        // observer is added in onStart.
        ConfigManager.getInstance().addObserver(this);
        ClientManager.getInstance().addObserver(this);

        refreshUi();
        updatePremiumButton();
        updateRegion();

        loadAds();

        if (!showTrialOnStart()) {
            showRateDialog();
        }
    }

    /**
     * Removes the observers added in onCreate, detaches VpnManager's observers and destroys the ad
     * loaders.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConfigManager.getInstance().deleteObserver(this);
        ClientManager.getInstance().deleteObserver(this);

        if (vpnManager != null)
            vpnManager.detachObservers(getApplicationContext());

        releaseAds();
    }

    /**
     * Click handler for the protocol radio buttons. The button's visible text is stored as the
     * protocol name, which refreshUi compares with oTCP and oUDP. Ignored before a config exists.
     */
    public void onProtocolClicked(View view) {
        if (ConfigManager.getInstance().getConfig() == null) {
            return;
        }

        RadioButton radioButton = findViewById(view.getId());
        if (radioButton != null) {
            String protocolName = radioButton.getText().toString();
            ConfigManager.getInstance().setProtocol(protocolName);
        }
    }

    /**
     * Logs an app-open event each time the activity starts, then observes and binds VpnManager
     * until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN);

        if (vpnManager != null) {
            vpnManager.addObserver(this);
            vpnManager.bindService(getApplicationContext());
        }
    }

    /**
     * Mirrors onStart so no VPN status updates arrive while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (vpnManager != null) {
            vpnManager.deleteObserver(this);
            vpnManager.unbindService(this.getApplicationContext());
        }
    }

    /**
     * Anything from VpnManager is a state change whose argument is the String reason. Otherwise
     * the argument selects config or client-info handling, and other values are ignored.
     */
    @Override
    public void update(Observable o, Object obj) {
        if (o == vpnManager) {
            onVpnStateChanged((String) obj);
        } else if (obj == "config") {
            onConfigChanged();
        } else if (obj == "clientInfo") {
            onClientInfoChanged();
        }
    }
}
