// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.keyboard.KeyPressListener: only what the app's listener peers use.
package com.epson.eposdevice.keyboard;

public interface KeyPressListener {
    void onKbdKeyPress(String ipAddress, String deviceId, int keyCode, String ascii);
}
