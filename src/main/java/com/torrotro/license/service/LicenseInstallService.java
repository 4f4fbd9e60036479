package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseRepositoryIdException;
import com.torrotro.license.LicenseVersion4;
import com.torrotro.license.LicenseViolationException;

import java.io.IOException;

import org.joda.time.LocalDate;

public class LicenseInstallService {

  private final LicenseService licenseService;

  public LicenseInstallService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  /**
   * Null when the text is not a license key that verifies.
   */
  public License installNewLicense(String licenseText) throws IOException, LicenseViolationException {
    final License license = LicenseVersion4.read(licenseText);
    return license == null ? null : install(license, licenseText);
  }

  /**
   * Refuses an expired license, and one for another repository than the installed license names.
   */
  License install(License license, String licenseText) throws IOException, LicenseViolationException {
    LicenseService.validate(license);
    final String lockedTo = licenseService.getLicense().getStringValue(LicenseProperty.REPOSITORY_ID);
    if (lockedTo != null && !lockedTo.equals(license.getStringValue(LicenseProperty.REPOSITORY_ID))) {
      throw new LicenseRepositoryIdException("the installation is locked to repository " + lockedTo);
    }
    licenseService.install(license, licenseText);
    return license;
  }

  /**
   * Asks to renew when the installed license expires within 30 days or has expired.
   */
  public String getLicenseRenewalMessage() {
    final LocalDate expiresAfter = licenseService.getLicense().getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
    if (expiresAfter == null || expiresAfter.isAfter(new LocalDate().plusDays(30))) {
      return null;
    }
    return String.format("Please renew your license: its last valid day is %s.", expiresAfter.toString("MMMM d, yyyy"));
  }
}
