// Stand-in for the Epson ePOS SDK's com.epson.epos2.cat.DirectIOListener: only what the app's listener peers use.
package com.epson.epos2.cat;

public interface DirectIOListener {
    void onCatDirectIO(Cat cat, int eventNumber, int data, String string);
}
