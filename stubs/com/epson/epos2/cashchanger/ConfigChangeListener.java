// Stand-in for the Epson ePOS SDK's com.epson.epos2.cashchanger.ConfigChangeListener: only what the app's listener peers use.
package com.epson.epos2.cashchanger;

public interface ConfigChangeListener {
    void onCChangerConfigChange(CashChanger changer, int code);
}
