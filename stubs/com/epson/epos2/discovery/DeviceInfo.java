// Stand-in for the Epson ePOS SDK's com.epson.epos2.discovery.DeviceInfo: only what the app's listener peers use.
package com.epson.epos2.discovery;

/**
 * Empty here. The SDK's DeviceInfo has getters.
 */
public class DeviceInfo {}
