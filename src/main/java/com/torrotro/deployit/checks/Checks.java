package com.torrotro.deployit.checks;

import java.util.Objects;

public class Checks {

  /**
   * Throws a NullPointerException with the given message when the object is null.
   */
  public static void checkNotNull(Object object, String message) {
    Objects.requireNonNull(object, message);
  }
}
