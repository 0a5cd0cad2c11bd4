package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's DeviceControl, for running the reader in MicroEmulator. There is
 * no light to drive: it prints the level when it changes.
 */
public class DeviceControl {
  private static int lightLevel = -1;

  public static void setLights(int num, int level) {
    // Nokia's class sets the light; this one only prints, and only on a change.
    if (level != lightLevel) {
      lightLevel = level;
      System.out.println("DeviceControl: light " + num + " level " + level);
    }
  }
}
