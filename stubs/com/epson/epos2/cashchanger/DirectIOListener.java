// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.DirectIOListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface DirectIOListener {
    void onCChangerDirectIO(CashChanger changer, int eventNumber, int data, String string);
}
