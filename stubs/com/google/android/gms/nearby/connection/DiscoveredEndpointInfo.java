// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String endpointName;
    private final String serviceId;

    DiscoveredEndpointInfo(String endpointName, String serviceId) {
        this.endpointName = endpointName;
        this.serviceId = serviceId;
    }

    public String getEndpointName() { return endpointName; }

    public String getServiceId() { return serviceId; }
}
