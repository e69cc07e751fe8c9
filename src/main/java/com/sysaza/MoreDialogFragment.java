/*
 * Shows a four-row menu. The first row reflects whether the account is linked, and the others
 * offer rating the app, emailing support and sharing. onCreateDialog builds parallel arrays of
 * labels and icons. The click handler passes the tapped label to handleOption, which picks an
 * action by comparing the label with the localized strings. A label that matches none of them goes
 * to the host through the listener set in onAttach, which throws if the host lacks the interface.
 * Each action logs an analytics event before it runs.
 */
package com.sysaza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.DeviceInfo;
import com.sysaza.models.ClientInfo;
import com.sysaza.models.ClientLocation;
import com.sysaza.vpn.R;

import rate.prompt.RateManager;

public class MoreDialogFragment extends DialogFragment {

    /**
     * The host activity, set in onAttach and null after onDetach.
     */
    private MoreDialogFragmentInteractionListener listener;

    interface MoreDialogFragmentInteractionListener {
        void onLinkSelected();
    }

    /**
     * strings and icons must be the same length and in the same order, because both are read at
     * the same row position.
     */
    private ListAdapter createAdapter(String[] strings, int[] icons) {
        return new ArrayAdapter<String>(requireContext(), R.layout.location_list_item, strings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Row views are recycled, so every view in the row is reassigned below, not only
                // when it is first inflated.
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.location_list_item, parent, false);
                }

                ImageView icon = convertView.findViewById(R.id.icon);
                TextView titleView = convertView.findViewById(R.id.title);
                TextView tagsView = convertView.findViewById(R.id.tags);
                ImageView premiumIcon = convertView.findViewById(R.id.premium_icon);

                // The first entry (sign in / linked account) is highlighted; a reused row gets back
                // the default colour that the tags line keeps
                if (position == 0) {
                    // The accent colour is applied by resource; other rows copy the tags view's
                    // colours, which are never changed here.
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                } else {
                    titleView.setTextColor(tagsView.getTextColors());
                }
                titleView.setText(strings[position]);
                icon.setImageResource(icons[position]);
                // The row layout is shared with the location list, so the tags text and premium
                // marker are emptied; otherwise a recycled row could show stale values.
                tagsView.setText(null);
                premiumIcon.setImageDrawable(null);

                return convertView;
            }
        };
    }

    public static MoreDialogFragment newInstance() {
        return new MoreDialogFragment();
    }

    /**
     * Checks the label against the rate, contact and share strings in that order. Any other label
     * is treated as the first row, whether it reads as sign in, an email or "Linked".
     */
    private void handleOption(String option) {
        if (option.equals(getString(R.string.rate_us))) {
            Analytics.logEvent("select_content",
                    "content_type", "more_rate_app");
            RateManager.getInstance(requireContext()).showDialog(getActivity());
        } else if (option.equals(getString(R.string.contact_us))) {
            Analytics.logEvent("select_content",
                    "content_type", "more_contact_us");
            ClientManager clientManager = ClientManager.getInstance();
            ClientLocation location = clientManager.getLocation();
            // country stays null when no location is known and is then written as "-" in both the
            // body and the subject.
            String country = null;
            if (location != null) {
                country = location.getCountry_code();
            }
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            String deviceId = deviceInfo.getDeviceId();
            // Diagnostic details appended to the support mail body
            String body = "";
            // The leading blank lines leave room for the user's message above the diagnostic
            // block.
            body += "\n\n\n\n\nPlease don't remove content below:\n";
            body += "Android: " + DeviceInfo.osVersion;
            body += "\nAppVersion: " + DeviceInfo.getInstance().getAppVersion();
            body += " (" + ConfigManager.getInstance().getConfig().getV();
            // P marks valid subscription info and F marks its absence; the subject below uses the
            // same letters.
            body += "/" + (clientManager.isInfoValid() ? "P" : "F");
            // Only the first 10 characters of the device id are included. For example, a
            // 16-character id contributes its first 10, while a null id or one of 10 or fewer
            // characters is written as "-". The block ends up as " (v/P/id/country)".
            body += "/" + ((deviceId != null && deviceId.length() > 10) ? deviceId.substring(0, 10) : "-");
            body += "/" + ((country != null && country.length() > 0) ? country : "-");
            body += ")";
            String subject = getString(R.string.contact_support);
            subject += " [Android]";
            subject += "[" + DeviceInfo.getInstance().getAppVersion() + "]";
            subject += "[" + ((country != null && country.length() > 0) ? country : "-") + "]";
            subject += "[" + (!clientManager.isInfoValid() ? "F" : "P") + "]";
            // The Uri builder encodes the subject and body as the query that follows the address
            // of the mailto link.
            Uri uri = Uri.parse("mailto:support@company.example?" + new Uri.Builder()
                    .appendQueryParameter("subject", subject)
                    .appendQueryParameter("body", body)
                    .build().getEncodedQuery());
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            try {
                // If no app can take the intent, startActivity throws ActivityNotFoundException,
                // and a short toast is shown instead.
                startActivity(Intent.createChooser(intent, getString(R.string.contact_us)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.contact_us_no_clients), Toast.LENGTH_SHORT).show();
            }
        } else if (option.equals(getString(R.string.share))) {
            Analytics.logEvent("select_content",
                    "content_type", "more_share");
            // A plain-text ACTION_SEND intent carries the share message, and the chooser lets the
            // user pick the target app.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
        } else {
            Analytics.logEvent("select_content",
                    "content_type", "more_link");
            // Reached for the first row, which the host handles.
            notifyLinkSelected();
        }
    }

    private void notifyLinkSelected() {
        if (listener != null) {
            listener.onLinkSelected();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo info = clientManager.getInfo();
        // The label stays the sign-in text unless the client info says the account is linked. In
        // that case it is the email, or "Linked" when there is no email.
        String link = getString(R.string.sign_in);
        if (info != null && info.isLinked()) {
            if (info.getEmail() != null) {
                link = info.getEmail();
            } else {
                link = "Linked";
            }
        }
        // This order ties each row position to its icon below and to the string checks in
        // handleOption.
        final String options[] = {
                link,
                getString(R.string.rate_us),
                getString(R.string.contact_us),
                getString(R.string.share),
        };
        int icons[] = {
                R.drawable.more_link_icon,
                R.drawable.more_rate_icon,
                R.drawable.more_contact_icon,
                R.drawable.more_share_icon,
        };
        ListAdapter adapter = createAdapter(options, icons);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // id is the tapped row's position, so options[id] is exactly the label that was
                // shown there.
                MoreDialogFragment.this.handleOption(options[id]);
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Analytics.logEvent("view_item",
                "item_name", "more");

        if (context instanceof MoreDialogFragmentInteractionListener) {
            listener = (MoreDialogFragmentInteractionListener) context;
        } else {
            // The fragment cannot be attached to a host that does not handle the link row.
            throw new RuntimeException(context.toString()
                    + " must implement MoreDialogFragment.InteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the link row does nothing instead of calling into the old activity.
        listener = null;
    }
}
