// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.StatusChangeListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface StatusChangeListener {
    void onCChangerStatusChange(CashChanger changer, int code, java.util.Map data);
}
