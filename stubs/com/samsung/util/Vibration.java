/*
 * Stand-in for the Samsung phone's vibration motor, a device that is not here. It has only the two
 * members the game calls: the motor counts as present, and starting it does nothing.
 */
package com.samsung.util;

public class Vibration {
  public static boolean isSupported() {
    return true;
  }

  public static void start(int level, int duration) {
  }
}
