/*
 * Checks MainActivity's first screen after config and location arrive. The status reads
 * tap_to_connect and the purchase button offers go_premium. The switch, toggle, region button and
 * UDP and TCP radios are visible.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.sysaza.vpn.R;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void mainScreenShows() {
        MainActivity activity = startMain();
        assertEquals(activity.getString(R.string.tap_to_connect), text(activity, R.id.statusTextView));
        assertEquals(activity.getString(R.string.go_premium), text(activity, R.id.purchaseButton));
        for (int id : new int[]{R.id.vpnSwitch, R.id.vpnToggleButton, R.id.regionButton, R.id.udpRadio, R.id.tcpRadio}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
