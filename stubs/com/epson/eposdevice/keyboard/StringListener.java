// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.keyboard.StringListener: only what the app's listener peers use.
package com.epson.eposdevice.keyboard;

public interface StringListener {
    void onKbdString(String ipAddress, String deviceId, String input, int sequence);
}
