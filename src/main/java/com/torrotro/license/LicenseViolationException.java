/*
 * Thrown when a license breaks a rule, such as expiry.
 */
package com.torrotro.license;

@SuppressWarnings("serial")
public class LicenseViolationException extends Exception {

  public LicenseViolationException(String message) {
    super(message);
  }
}
