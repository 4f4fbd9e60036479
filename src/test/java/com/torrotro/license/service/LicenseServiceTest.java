package com.torrotro.license.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseRepositoryIdException;
import com.torrotro.license.LicenseViolationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules begin behind the signature check: these licenses are built in code.
 */
class LicenseServiceTest {

  private final LocalDate today = new LocalDate();

  private Path licenseFile;
  private LicenseService licenseService;
  private LicenseInstallService licenseInstallService;

  @BeforeEach
  void start(@TempDir Path dir) throws Exception {
    licenseFile = dir.resolve("license.lic");
    licenseService = new LicenseService(licenseFile.toString());
    licenseInstallService = new LicenseInstallService(licenseService);
  }

  private static License license(String repositoryId, LocalDate expiresAfter) {
    final Map<LicenseProperty, String> values = new EnumMap<>(LicenseProperty.class);
    values.put(LicenseProperty.PRODUCT, "Server");
    if (repositoryId != null) {
      values.put(LicenseProperty.REPOSITORY_ID, repositoryId);
    }
    if (expiresAfter != null) {
      values.put(LicenseProperty.EXPIRES_AFTER, expiresAfter.toString());
    }
    return new License(values);
  }

  @Test
  void aLicenseExpiresAfterItsLastValidDay() throws Exception {
    assertThrows(LicenseViolationException.class, () -> LicenseService.validate(license(null, today.minusDays(1))));
    assertDoesNotThrow(() -> LicenseService.validate(license(null, today)));
    assertDoesNotThrow(() -> LicenseService.validate(license(null, null)));

    assertThrows(LicenseViolationException.class, () -> licenseInstallService.install(license(null, today.minusDays(1)), "expired"));
    assertTrue(licenseService.getLicense().isDummyLicense());
    assertFalse(Files.exists(licenseFile));
  }

  @Test
  void theInstalledRepositoryIdLocksTheInstallation() throws Exception {
    final License installed = licenseInstallService.install(license("repo-1", null), "first key");
    assertSame(installed, licenseService.getLicense());

    assertThrows(LicenseRepositoryIdException.class, () -> licenseInstallService.install(license("repo-2", null), "other"));
    assertThrows(LicenseRepositoryIdException.class, () -> licenseInstallService.install(license(null, null), "none"));
    assertSame(installed, licenseService.getLicense());

    final License renewed = licenseInstallService.install(license("repo-1", today), "renewed key");
    assertSame(renewed, licenseService.getLicense());
    assertEquals("renewed key", Files.readString(licenseFile));
    // The file's text is not a signed key, so a restart reads the dummy license from it.
    assertTrue(new LicenseService(licenseFile.toString()).getLicense().isDummyLicense());
  }

  @Test
  void renewalIsAskedForWithinThirtyDaysOfExpiry() throws Exception {
    assertNull(licenseInstallService.getLicenseRenewalMessage());

    licenseInstallService.install(license(null, today.plusDays(31)), "key");
    assertNull(licenseInstallService.getLicenseRenewalMessage());

    licenseInstallService.install(license(null, today.plusDays(30)), "key");
    assertEquals("Please renew your license: its last valid day is " + today.plusDays(30).toString("MMMM d, yyyy") + ".",
        licenseInstallService.getLicenseRenewalMessage());
  }
}
