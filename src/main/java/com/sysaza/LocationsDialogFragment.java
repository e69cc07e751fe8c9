/*
 * Shows the regions from the current config as a tap-to-choose dialog and passes the tapped region
 * to the host activity. onAttach logs a view event and requires the host to implement the listener
 * interface, throwing if it does not. onDetach clears that reference again. onCreateDialog builds
 * the list only when both the config and its region list exist; otherwise it shows a message with
 * an OK button. Rows come from a custom ArrayAdapter that marks premium regions for clients
 * without a subscription.
 */
package com.sysaza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.models.Config;
import com.sysaza.models.VpnRegion;
import com.sysaza.vpn.R;

import java.util.ArrayList;

public class LocationsDialogFragment extends DialogFragment {

    /**
     * The host activity, set in onAttach and set back to null in onDetach.
     */
    private LocationsDialogFragmentInteractionListener listener;

    public interface LocationsDialogFragmentInteractionListener {
        void onRegionSelected(VpnRegion region);
    }

    /**
     * Each row shows the region's name, drawable and tags. Subscription status is read once, when
     * the adapter is built, and every row drawn afterwards reuses that value.
     */
    private ListAdapter createAdapter(ArrayList<VpnRegion> regions) {
        Boolean isPremium = ClientManager.getInstance().isInfoValid();

        return new ArrayAdapter<VpnRegion>(requireContext(), R.layout.location_list_item, regions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The list recycles row views and inflates only when none is offered, so every
                // view below must be set on each call to overwrite values from the previous
                // region.
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.location_list_item, parent, false);
                }

                ImageView icon = convertView.findViewById(R.id.icon);
                TextView titleView = convertView.findViewById(R.id.title);
                TextView tagsView = convertView.findViewById(R.id.tags);
                ImageView premiumIcon = convertView.findViewById(R.id.premium_icon);

                // The captured list is the same one given to the ArrayAdapter constructor, so list
                // positions match the adapter's rows.
                final VpnRegion region = regions.get(position);
                titleView.setText(region.getBestName(LocationsDialogFragment.this.getActivity()));
                icon.setImageDrawable(region.getLocalDrawable(LocationsDialogFragment.this.getActivity()));
                tagsView.setText(region.getTags());

                // Premium regions get a marker unless the client already has a subscription
                if (region.isPremium() && !isPremium) {
                    premiumIcon.setImageResource(R.drawable.premium_icon);
                } else {
                    // The marker is cleared explicitly because a recycled row may still show it
                    // from a premium region.
                    premiumIcon.setImageDrawable(null);
                }

                return convertView;
            }
        };
    }

    public static LocationsDialogFragment newInstance() {
        return new LocationsDialogFragment();
    }

    /**
     * Does nothing when no host is attached, so selection is silently dropped after onDetach.
     */
    private void notifyRegionSelected(VpnRegion region) {
        if (listener != null) {
            listener.onRegionSelected(region);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Config config = ConfigManager.getInstance().getConfig();
        ArrayList<VpnRegion> regions = null;
        ListAdapter adapter = null;
        // Either a null config or a null region list leaves the adapter null, which selects the
        // fallback dialog below.
        if (config != null) {
            regions = config.getRegions();
            if (regions != null) {
                adapter = createAdapter(regions);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (adapter != null) {
            // An effectively final copy lets the click listener capture the list; the click id is
            // the tapped row's position and indexes into it.
            final ArrayList<VpnRegion> regionList = regions;
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    LocationsDialogFragment.this.notifyRegionSelected(regionList.get(id));
                    dialog.cancel();
                }
            });
        } else {
            builder.setTitle("No locations to select");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Analytics.logEvent("view_item",
                "item_name", "locations");

        if (context instanceof LocationsDialogFragmentInteractionListener) {
            listener = (LocationsDialogFragmentInteractionListener) context;
        } else {
            // The fragment cannot be attached to a host that does not receive selections.
            throw new RuntimeException(context.toString()
                    + " must implement LocationsDialogFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a detached fragment neither calls into the old activity nor
        // keeps it reachable.
        listener = null;
    }
}
