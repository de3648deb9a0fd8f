/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl (the phone's backlight).
 * MicroEmulator lacks Nokia's UI API and no registry serves it. Only the member the game calls:
 * setLights keeps the requested level; there is no backlight to light here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static int lightLevel;

    public static void setLights(final int num, final int level) {
        if (num == 0) {
            DeviceControl.lightLevel = Math.max(0, Math.min(100, level));
        }
    }
}
