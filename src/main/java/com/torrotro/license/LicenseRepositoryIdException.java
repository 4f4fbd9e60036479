package com.torrotro.license;

/**
 * The installation is locked to the repository that the installed license names.
 */
@SuppressWarnings("serial")
public class LicenseRepositoryIdException extends LicenseViolationException {

  public LicenseRepositoryIdException(String message) {
    super(message);
  }
}
