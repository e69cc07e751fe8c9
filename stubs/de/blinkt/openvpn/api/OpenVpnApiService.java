// Stand-in for the OpenVPN engine's API service. It opens no tunnel (a device is not rebuilt): a
// start reports the engine's levels up to CONNECTED when the config's remote host resolves, and
// ends the process when it does not. Reports run in order on one worker thread.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenVpnApiService extends Service {
    public static final String TAG = "OpenVpnApiService";
    private final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private String uuid = "";
    private String state = "NOPROCESS";
    private String message = "";
    private String level = "LEVEL_NOTCONNECTED";

    private synchronized void report(String newState, String newMessage, String newLevel) {
        state = newState;
        message = newMessage;
        level = newLevel;
        for (IOpenVPNStatusCallback callback : new ArrayList<>(callbacks)) {
            try {
                callback.newStatus(uuid, state, message, level);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }

    private static String remoteHost(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) {
                return words[1];
            }
        }
        return null;
    }

    private void start(String name, String username, String config) {
        Log.i(TAG, "starting " + name + " for " + username + " with config:\n" + config);
        uuid = name;
        report("CONNECTING", "", "LEVEL_START");
        String host = remoteHost(config);
        report("WAIT", "", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
        try {
            InetAddress address = InetAddress.getByName(host);
            report("CONNECTED", "SUCCESS," + address.getHostAddress(), "LEVEL_CONNECTED");
        } catch (Exception e) {
            report("NOPROCESS", "cannot resolve " + host, "LEVEL_NOTCONNECTED");
        }
    }

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public void startVPNExtended(String name, String username, String password, String config) {
            worker.execute(() -> start(name, username, config));
        }

        @Override
        public void disconnect() {
            worker.execute(() -> report("NOPROCESS", "", "LEVEL_NOTCONNECTED"));
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException {
            synchronized (OpenVpnApiService.this) {
                callbacks.add(cb);
                cb.newStatus(uuid, state, message, level);
            }
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback cb) {
            synchronized (OpenVpnApiService.this) {
                callbacks.remove(cb);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
