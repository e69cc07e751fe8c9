/*
 * Receives a picked server and its address, or nulls when there is none.
 */
package com.sysaza.connection;

import com.sysaza.models.VpnServer;

interface ServerCallback {
    void onServerSelected(VpnServer server, String ipAddress);
}
