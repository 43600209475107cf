// Stand-in for the Epson ePOS SDK's com.epson.epos2.printer.FirmwareHttpsUpdater: only what the app's listener peers use.
package com.epson.epos2.printer;

public class FirmwareHttpsUpdater {
    public interface OnProgressListener {
        void OnUpdateFirmwareHttpsProgress(float progress);
    }
}
