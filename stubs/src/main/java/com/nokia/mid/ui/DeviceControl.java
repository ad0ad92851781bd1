package com.nokia.mid.ui;

/**
 * Stand-in for the backlight part of the Nokia UI API, which MicroEmulator's jars lack. The
 * emulator has no backlight to drive, so setting the lights does nothing.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
