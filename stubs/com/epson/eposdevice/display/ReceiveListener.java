// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.display.ReceiveListener: only what the app's listener peers use.
package com.epson.eposdevice.display;

public interface ReceiveListener {
    void onDspReceive(String ipAddress, String deviceId, int code, int sequence);
}
