/*
 * Holds two custom permission name strings, each formed as the package name plus ".permission."
 * plus a suffix.
 */
package com.prinolix.life;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.prinolix.life.permission.C2D_MESSAGE";
    public static final String WATCH_LINK = "com.prinolix.life.permission.WATCH_LINK";
  }
}
