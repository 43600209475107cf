// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.commbox.CloseCommBoxListener: only what the app's listener peers use.
package com.epson.eposdevice.commbox;

public interface CloseCommBoxListener {
    void onCloseCommBox(String deviceId, int code, int sequence);
}
