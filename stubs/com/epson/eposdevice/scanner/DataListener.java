// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.scanner.DataListener: only what the app's listener peers use.
package com.epson.eposdevice.scanner;

public interface DataListener {
    void onScanData(String ipAddress, String deviceId, String input);
}
