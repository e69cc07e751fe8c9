/*
 * A Robolectric run that starts the whole app to show its state rather than to assert on it. The
 * backend starts once per class, then it binds OpenVPN and creates MainActivity, and pumps the
 * main looper for about three seconds so config and location replies can land. It then prints the
 * region codes, the status text and the two button labels. Last, it draws the decor view into an
 * ARGB bitmap saved as target/main-screen.png; native graphics mode is what makes the drawing
 * produce real pixels.
 */
package com.sysaza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sysaza.config.ConfigManager;
import com.sysaza.models.VpnRegion;
import com.sysaza.vpn.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (see README): the backend stand-in, the
 * application that the manifest names, MainActivity, and the OpenVPN stand-in bound as a device
 * binds it. It prints the main screen's texts and writes the screen to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void startBackend() throws Exception {
        AppHarness.startBackend();
    }

    @Test
    public void start() throws Exception {
        // App log output goes to stdout, interleaved with the printed lines.
        ShadowLog.stream = System.out;
        AppHarness.bindOpenVpn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // A condition that is already true makes waitFor a single looper idle.
            AppHarness.waitFor(() -> true);
            Thread.sleep(50);
        }

        StringBuilder regions = new StringBuilder();
        // If no config has arrived within the three seconds, the regions line prints empty.
        if (ConfigManager.getInstance().getConfig() != null) {
            for (VpnRegion region : ConfigManager.getInstance().getConfig().getRegions()) {
                regions.append(region.getCode()).append(' ');
            }
        }
        System.out.println("regions: " + regions.toString().trim());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.statusTextView)).getText());
        System.out.println("region button: " + ((Button) activity.findViewById(R.id.regionButton)).getText());
        System.out.println("purchase button: " + ((Button) activity.findViewById(R.id.purchaseButton)).getText());

        View root = activity.getWindow().getDecorView();
        // The decor view has its size from setup's layout pass; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
