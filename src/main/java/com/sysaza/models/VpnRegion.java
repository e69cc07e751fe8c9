/*
 * Model of one VPN region with a code, icon, name, server lists, included codes, tags and a
 * premium flag. Two methods turn it into display data through Android resources. getBestName looks
 * up a localized string named after the upper-cased code. getLocalDrawable finds a flag drawable
 * by naming convention and falls back to a stub.
 */
package com.sysaza.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.sysaza.vpn.R;

import java.util.ArrayList;

public class VpnRegion {
    private String code;
    private String icon;
    private String name;

    private ArrayList<VpnServer> freeServers;

    private ArrayList<String> includes;
    /**
     * Starts at 0, so a region counts as non-premium unless a positive value is set.
     */
    private Integer premium = 0;
    private ArrayList<VpnServer> servers;
    private String tags;

    public String getBestName(Context context) {
        // For code "de" this looks up the string resource named DE in the app package; 0 means
        // none exists.
        int identifier = context.getResources().getIdentifier(this.code.toUpperCase(), "string", context.getPackageName());
        if (identifier != 0) {
            return context.getResources().getString(identifier);
        }
        // Without a resource, the stored name comes next, and the upper-cased code is the last
        // resort.
        return this.name != null ? getName() : this.code.toUpperCase();
    }

    public String getCode() {
        return this.code;
    }

    public ArrayList<VpnServer> getFreeServers() {
        return this.freeServers;
    }

    public ArrayList<String> getIncludes() {
        return this.includes;
    }

    // Looks up the flag by icon first, then by region code, falling back to a stub flag
    public Drawable getLocalDrawable(Context context) {
        int identifier;
        String resourceName = null;
        if (this.icon != null) {
            // Icon "DE" becomes "@drawable/flag_de_flat".
            resourceName = "@drawable/flag_" + this.icon.toLowerCase() + "_flat";
            identifier = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        } else {
            identifier = 0;
        }
        // Also covers a missing icon, since resourceName stays null in that case.
        if (resourceName == null || identifier <= 0) {
            resourceName = "@drawable/flag_" + this.code.toLowerCase() + "_flat";
            identifier = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        }
        Drawable drawable = identifier > 0 ? ContextCompat.getDrawable(context, identifier) : null;
        // Also covers an id whose drawable lookup returns null.
        return drawable == null ? ContextCompat.getDrawable(context, R.drawable.flag_stub_flat) : drawable;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<VpnServer> getServers() {
        return this.servers;
    }

    public String getTags() {
        return this.tags;
    }

    public Boolean isPremium() {
        return this.premium > 0;
    }
}
