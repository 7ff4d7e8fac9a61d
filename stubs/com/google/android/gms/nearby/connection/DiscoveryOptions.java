// Stand-in for Nearby Connections (Google Play services), which is not served here:
// it connects advertisers and discoverers inside one process.
package com.google.android.gms.nearby.connection;

/** Options are accepted and ignored: the in-process registry has a single behaviour. */
public final class DiscoveryOptions {
    private DiscoveryOptions() {}

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) { return this; }

        public DiscoveryOptions build() { return new DiscoveryOptions(); }
    }
}
