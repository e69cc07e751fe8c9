package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysaza.config.ConfigManager;
import com.sysaza.vpn.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        AppHarness.startBackend();
    }

    @After
    public void reset() throws Exception {
        AppHarness.reset();
    }

    @Test
    public void mainScreenShows() {
        AppHarness.bindOpenVpn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        TextView status = activity.findViewById(R.id.statusTextView);
        assertEquals(activity.getString(R.string.tap_to_connect), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vpnSwitch).getVisibility());
        Button region = activity.findViewById(R.id.regionButton);
        assertEquals(activity.getString(R.string.select_location), region.getText().toString());
        assertNotNull(region.getCompoundDrawables()[0]);
    }
}
