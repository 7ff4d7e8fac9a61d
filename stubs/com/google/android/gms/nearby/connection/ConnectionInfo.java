// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationToken;
    private final boolean incoming;

    ConnectionInfo(String endpointName, String authenticationToken, boolean incoming) {
        this.endpointName = endpointName;
        this.authenticationToken = authenticationToken;
        this.incoming = incoming;
    }

    public String getEndpointName() { return endpointName; }

    public String getAuthenticationToken() { return authenticationToken; }

    public boolean isIncomingConnection() { return incoming; }
}
