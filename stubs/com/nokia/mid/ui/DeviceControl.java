// Plain stand-in for the Nokia UI API's DeviceControl: the backlight is a
// device, so this only keeps the last level asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lights;

    public static void setLights(int num, int level) {
        lights = level;
    }
}
