/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. On a phone it
 * drives the backlight; the emulator has no backlight, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * num and level are ignored; Nokia's version sets light num to brightness level 0 to 100.
     */
    public static void setLights(int num, int level) {
    }
}
