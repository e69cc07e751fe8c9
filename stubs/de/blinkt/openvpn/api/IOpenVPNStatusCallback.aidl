// Stand-in for the OpenVPN engine's status callback interface.
package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
