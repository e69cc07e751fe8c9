/*
 * Snapshot of a VPN connection: a state plus host, process name, detail and level strings, with
 * null strings stored as empty. The four-argument constructor derives the state from the level
 * prefix. The state-only constructors delegate with level "app_level", which maps to DISCONNECTED,
 * then overwrite it with the given state.
 */
package com.sysaza.vpn;

public class VpnStatus {

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        INVALID
    }
    private ConnectionState state;
    private String host, processName, detail, level;

    public VpnStatus(ConnectionState state){
        this(null, null, null, "app_level");
        this.state = state;
    }
    public VpnStatus(ConnectionState state, String detail){
        this(null, null, detail, "app_level");
        this.state = state;
    }
    public VpnStatus(String host, String processName, String detail, String level){
        this.host = host==null ? "" : host;
        this.processName = processName==null ? "" : processName;
        this.detail = detail==null ? "" : detail;
        this.level = level==null ? "" : level;

        state = ConnectionState.DISCONNECTED;
        // Only a non-null level is checked. For example, "LEVEL_START" gives CONNECTING,
        // "LEVEL_CONNECTED..." gives CONNECTED, and anything else stays DISCONNECTED.
        if(level != null){
            if(level.startsWith("LEVEL_CONNECTED"))
                state = ConnectionState.CONNECTED;
            else if(level.startsWith("LEVEL_CONNECTING") || level.startsWith("LEVEL_START"))
                state = ConnectionState.CONNECTING;
            else
                state = ConnectionState.DISCONNECTED;
        }
    }

    // return status
    public ConnectionState getState(){
        return state;
    }
    public String getLevel() {
        return level;
    }

    // boolean checking
    public boolean isConnected(){
        return state == ConnectionState.CONNECTED;
    }
    public boolean isConnecting(){
        return state == ConnectionState.CONNECTING;
    }

    public boolean isInvalid(){
        return state == ConnectionState.INVALID;
    }

    public boolean isRunning(){
        // True while connecting, or when a process name other than NOPROCESS (any case) is set,
        // even if the state is DISCONNECTED.
        return (processName!=null && processName.length()!=0 && !processName.equalsIgnoreCase("NOPROCESS")) || state == ConnectionState.CONNECTING;
    }

}
