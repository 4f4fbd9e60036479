package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseVersion4;
import com.torrotro.license.LicenseViolationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.joda.time.LocalDate;

/**
 * Holds the installed license, kept in the license file.
 */
public class LicenseService {

  private final Path licenseFile;

  private volatile License license = new License(Collections.emptyMap());

  /**
   * Reads the license file when there is one. A key in it that does not read leaves the dummy
   * license.
   */
  public LicenseService(String licenseFilePath) throws IOException {
    licenseFile = Paths.get(licenseFilePath);
    if (Files.exists(licenseFile)) {
      final License installed = LicenseVersion4.read(Files.readString(licenseFile));
      if (installed != null) {
        license = installed;
      }
    }
  }

  public License getLicense() {
    return license;
  }

  public void validate() throws LicenseViolationException {
    validate(getLicense());
  }

  /**
   * A license is valid through its EXPIRES_AFTER date. One without that date does not expire.
   */
  static void validate(License license) throws LicenseViolationException {
    final LocalDate expiresAfter = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
    if (expiresAfter != null && expiresAfter.isBefore(new LocalDate())) {
      throw new LicenseViolationException("it expired after " + expiresAfter);
    }
  }

  void install(License newLicense, String licenseText) throws IOException {
    Files.writeString(licenseFile, licenseText);
    license = newLicense;
  }
}
