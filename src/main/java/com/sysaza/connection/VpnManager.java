/*
 * Drives a VPN session through a bound OpenVPN API service and sends each status change, with the
 * remote address, to observers. bindService connects to the service and registers statusCallback.
 * init must set the first status before requestConnect is called; requestConnect gets VPN
 * permission, picks a server through ServerSelector, builds a profile with ProfileBuilder and
 * starts it. notifyStatus then tells the selector whether the attempted server failed or
 * connected.
 */
package com.sysaza.connection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;

import com.sysaza.config.ConfigManager;
import com.sysaza.config.DeviceInfo;
import com.sysaza.models.VpnConfig;
import com.sysaza.models.VpnServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import timber.log.Timber;

import java.util.Observable;

public class VpnManager extends Observable {
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this manager.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyStatus();
        }
    };

    private VpnStatus status;
    private Boolean connectRequested = false;
    /**
     * The server handed to the service on the last start; it is cleared once its outcome is known,
     * so each attempt is reported to the selector once.
     */
    private VpnServer connectedServer;

    private IOpenVPNAPIService vpnService;
    private ServerSelector serverSelector = new ServerSelector();

    private IOpenVPNStatusCallback statusCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) {
            Timber.d("Status: %s | %s | %s | %s", uuid, state, message, level);
            // Reports arrive on a binder thread, so only the status is stored here and
            // notifyStatus runs through the handler.
            status = new VpnStatus(uuid, state, message, level);
            handler.post(refreshTask);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNAPIService.Stub.asInterface(service);

            if (vpnService != null) {
                try {
                    // A registration failure is only printed; the manager then gets no status
                    // reports from the service.
                    vpnService.registerStatusCallback(statusCallback);
                } catch (Exception ex) {
                    System.out.println("register status callback failed: " + ex.toString());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    private void notifyStatus() {
        String remoteAddr = (connectedServer == null || connectedServer.getAddress() == null) ? "" : connectedServer.getAddress();

        // An attempt ends when the status is no longer active: the server is released, and a
        // report from the service itself is replaced by a failure message naming the address.
        // App-level statuses keep their own message, so a start error stays visible. Reaching
        // CONNECTED instead passes the server to blockServer.
        if (connectedServer != null && !status.isActive()) {
            VpnServer s = connectedServer;
            connectedServer = null;

            if (!status.getLevel().equals("app_level")) {
                status = new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "connection failed: "+remoteAddr);
            }

            serverSelector.releaseServer(s);
        } else if (connectedServer != null && status.isConnected()) {
            VpnServer s = connectedServer;
            connectedServer = null;
            serverSelector.blockServer(s);
        }

        setChanged();
        // remoteAddr was read before connectedServer was cleared, so observers get the address of
        // the attempt that just ended.
        notifyObservers(remoteAddr);
    }

    private void startVpn(Context context) {
        if (vpnService == null) {
            setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "VPN service = null"));
            return;
        }

        if (ConfigManager.getInstance().getConfig() == null) {
            setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "config = null"));
            return;
        }

        VpnConfig vpnConfig = ConfigManager.getInstance().getConfig().getVpnConfig();

        if (vpnConfig == null) {
            setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "VPN config = null"));
            return;
        }

        String selectedProtocol = ConfigManager.getInstance().getProtocol();

        setStatus(new VpnStatus(VpnStatus.ConnectionState.CONNECTING, "selecting server"));

        serverSelector.selectServer(new ServerCallback() {
            @Override
            public void onServerSelected(VpnServer server, String serverAddr) {
                // disconnect may have cleared connectRequested while the lookup was pending.
                if (!connectRequested) {
                    setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "canceled"));
                    return;
                }

                if (server == null || serverAddr == null) {
                    setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, "VPN server = null"));
                    return;
                }

                ProfileBuilder profileBuilder = new ProfileBuilder(vpnConfig);
                // The device id is the base for derived credentials when the config has none.
                profileBuilder.setUserBase(DeviceInfo.getInstance().getDeviceId());
                profileBuilder.setServerName(serverAddr);
                profileBuilder.setProtocolTitle(selectedProtocol);
                VpnProfile profile = profileBuilder.build();

                try {
                    // Set before the start call so that the status reports it triggers are matched
                    // to this server; if the call throws, the DISCONNECTED status set below
                    // releases the server again through notifyStatus.
                    connectedServer = server;

                    vpnService.startVPNExtended(
                            profile.mName,
                            profile.mUsername,
                            profile.mPassword,
                            ProfileBuilder.buildConfigFile(context, profile));
                } catch (Exception e) {
                    System.out.println("connect failed: " + e.toString());
                    setStatus(new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED, e.toString()));
                }
            }
        });
    }

    /**
     * Each state change made by this class goes through here, so observers see it at once on the
     * calling thread.
     */
    private void setStatus(VpnStatus newStatus) {
        status = newStatus;
        notifyStatus();
    }

    public VpnManager() {
    }

    public void requestConnect(Activity activity) {
        // status is null until init runs; a session that is already connecting or connected is
        // left alone.
        if (status.getState() == VpnStatus.ConnectionState.CONNECTED ||
                status.getState() == VpnStatus.ConnectionState.CONNECTING) {
            return;
        }

        connectRequested = true;
        // VpnService.prepare returns null when the user has already granted VPN permission;
        // otherwise the returned intent asks for it, and onActivityResult continues under request
        // code 1001.
        Intent vpnIntent = VpnService.prepare(activity.getApplicationContext());

        if (vpnIntent == null) {
            startVpn(activity.getApplicationContext());
        } else {
            activity.startActivityForResult(vpnIntent, 1001);
        }
    }

    public void disconnect() {
        // Cleared first so that the reports from this disconnect neither release nor block a
        // server.
        connectedServer = null;

        if (vpnService == null) {
            return;
        }

        connectRequested = false;

        try {
            vpnService.disconnect();
        } catch (Exception e) {
            System.out.println("disconnect failed: " + e.toString());
        }
    }

    public VpnStatus getStatus() {
        return status;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                startVpn(activity.getApplicationContext());
            } else {
                // A refused permission ends in INVALID rather than DISCONNECTED.
                setStatus(new VpnStatus(VpnStatus.ConnectionState.INVALID));
            }
        }
    }

    public void init(Context context) {
        status = new VpnStatus(VpnStatus.ConnectionState.DISCONNECTED);
    }

    public void detachObservers(Context context) {
        deleteObservers();
    }

    public void bindService(Context context) {
        Intent intent = new Intent(IOpenVPNAPIService.class.getName());
        // An explicit package is needed because Android does not bind services through implicit
        // intents.
        intent.setPackage("com.sysaza.vpn");

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (vpnService != null) {
            try {
                // Unregistered before unbinding, while the binder can still be called.
                vpnService.unregisterStatusCallback(statusCallback);
            } catch (Exception ex) {
                System.out.println("unregister status callback failed: " + ex.toString());
            }
        }

        context.unbindService(serviceConnection);
    }
}
