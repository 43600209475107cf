// Stand-in for the Epson ePOS SDK's com.epson.eposdevice.simpleserial.CommandReplayListener: only what the app's listener peers use.
package com.epson.eposdevice.simpleserial;

public interface CommandReplayListener {
    void onSimpleSerialCommandReplay(String ipAddress, String deviceId, byte[] data);
}
