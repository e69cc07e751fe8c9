/*
 * Holds a connection status, either reported by the OpenVPN service or made by the app with the
 * level app_level, and reduces it to a ConnectionState.
 */
package com.sysaza.connection;

public class VpnStatus {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        INVALID
    }

    private String stateName;
    private ConnectionState state;
    private String level;

    /**
     * App-made statuses leave the state name empty, so isActive treats them as active only while
     * CONNECTING.
     */
    public VpnStatus(ConnectionState state) {
        this(null, null, null, "app_level");
        this.state = state;
    }

    public VpnStatus(ConnectionState state, String message) {
        this(null, null, message, "app_level");
        this.state = state;
    }

    public VpnStatus(String uuid, String state, String message, String level) {
        this.stateName = state == null ? "" : state;
        this.level = level == null ? "" : level;
        this.state = ConnectionState.DISCONNECTED;

        // LEVEL_CONNECTED maps to CONNECTED, any level starting with LEVEL_CONNECTING or
        // LEVEL_START maps to CONNECTING, and any other or null level maps to DISCONNECTED; for
        // example, LEVEL_CONNECTING_NO_SERVER_REPLY_YET counts as connecting.
        if (level != null) {
            if (level.startsWith("LEVEL_CONNECTED")) {
                this.state = ConnectionState.CONNECTED;
            } else if (level.startsWith("LEVEL_CONNECTING") || level.startsWith("LEVEL_START")) {
                this.state = ConnectionState.CONNECTING;
            }
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public String getLevel() {
        return level;
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public boolean isConnecting() {
        return state == ConnectionState.CONNECTING;
    }

    public boolean isInvalid() {
        return state == ConnectionState.INVALID;
    }

    // True while the OpenVPN process reports a state other than NOPROCESS, or while connecting.
    public boolean isActive() {
        return (stateName != null && stateName.length() != 0 && !stateName.equalsIgnoreCase("NOPROCESS")) || state == ConnectionState.CONNECTING;
    }
}
