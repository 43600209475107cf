// Stand-in for the Epson ePOS SDK's com.epson.epos2.discovery.DiscoveryListener: only what the app's listener peers use.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
