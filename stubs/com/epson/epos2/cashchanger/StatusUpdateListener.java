// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.StatusUpdateListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface StatusUpdateListener {
    void onCChangerStatusUpdate(CashChanger changer, int status);
}
