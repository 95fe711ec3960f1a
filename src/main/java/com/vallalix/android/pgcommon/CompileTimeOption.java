package com.vallalix.android.pgcommon;

/**
 * Compile-time options shared by the library.
 */
public class CompileTimeOption {
  /**
   * Set this value to <code>true</code> to suppress the collection of device
   * identifiers.
   */
  public static final boolean JAVA_SUPPRESS_IDENTIFIER_COLLECTION = false;
}
