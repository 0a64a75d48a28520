/*
 * Exposes one custom Android permission name as a string constant, nested under permission.
 */
package ru.belnotra.atlas.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.belnotra.solitaire.android.permission.C2D_MESSAGE";
  }
}
