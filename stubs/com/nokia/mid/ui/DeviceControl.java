/*
 * Stand-in for the phone's backlight (Nokia UI API, com.nokia.mid.ui.DeviceControl), which no
 * package registry serves. It only prints the level asked for, so that a run shows it; it does
 * not drive any light.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
