// Stand-in for the Epson ePOS SDK's com.epson.epos2.cat.StatusUpdateListener: only what the app's listener peers use.
package com.epson.epos2.cat;

public interface StatusUpdateListener {
    void onCatStatusUpdate(Cat cat, int status);
}
