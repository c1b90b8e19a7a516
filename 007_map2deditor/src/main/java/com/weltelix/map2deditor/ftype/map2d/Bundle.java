/*
 * Returns localized label strings for this package by looking up fixed keys through NbBundle.
 */
package com.weltelix.map2deditor.ftype.map2d;

import org.openide.util.NbBundle;

/**
 * Localized message accessors for this package.
 */
class Bundle {

  static String LBL_Map2D_EDITOR() {
    return NbBundle.getMessage(Bundle.class, "LBL_Map2D_EDITOR");
  }

  static String LBL_Map2D_LOADER() {
    return NbBundle.getMessage(Bundle.class, "LBL_Map2D_LOADER");
  }

  static String LBL_Map2D_VISUAL() {
    return NbBundle.getMessage(Bundle.class, "LBL_Map2D_VISUAL");
  }

  /**
   * The private constructor leaves the class as a holder of static accessors only.
   */
  private Bundle() {
  }

}
