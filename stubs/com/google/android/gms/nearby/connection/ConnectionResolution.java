// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    ConnectionResolution(Status status) { this.status = status; }

    public Status getStatus() { return status; }
}
