// Stand-in for the OpenVPN engine's API service interface.
package de.blinkt.openvpn.api;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    void startVPNExtended(String name, String username, String password, String config);

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback cb);

    void unregisterStatusCallback(IOpenVPNStatusCallback cb);
}
