// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.DispenseListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface DispenseListener {
    void onCChangerDispense(CashChanger changer, int code);
}
