/*
 * Exercises LicenseService and LicenseInstallService on licenses built in code, checking expiry,
 * the repository lock and the renewal message. Each test gets a fresh temporary directory, so the
 * service starts with the dummy license and no license file.
 */
package com.torrotro.license.service;

import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.LicenseProperty.REPOSITORY_ID;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotro.license.License;
import com.torrotro.license.LicenseRepositoryIdException;
import com.torrotro.license.LicenseViolationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules behind the signature check, on licenses built in code.
 */
class LicenseServiceTest {

  /**
   * Dates below are offsets from this day, the same day the services compare against.
   */
  private final LocalDate today = new LocalDate();
  private Path licenseFile;
  private LicenseService licenseService;
  private LicenseInstallService licenseInstallService;

  @BeforeEach
  void start(@TempDir Path dir) throws Exception {
    licenseFile = dir.resolve("license.lic");
    // The file does not exist yet, so the constructor keeps the dummy license.
    licenseService = new LicenseService(licenseFile.toString());
    licenseInstallService = new LicenseInstallService(licenseService);
  }

  private static License expiringAfter(LocalDate date) {
    return new License(Map.of(EXPIRES_AFTER, date.toString()));
  }

  @Test
  void anExpiredLicenseIsRefusedAndOneWithoutADateDoesNotExpire() {
    // The filter's test covers the last valid day and the day after it.
    assertDoesNotThrow(() -> LicenseService.validate(new License(Map.of(REPOSITORY_ID, "repo-1"))));

    // Yesterday is before today, so validate throws before anything is written: the dummy license
    // stays and no file is created.
    assertThrows(LicenseViolationException.class, () -> licenseInstallService.install(expiringAfter(today.minusDays(1)), "key"));
    assertTrue(licenseService.getLicense().isDummyLicense());
    assertFalse(Files.exists(licenseFile));
  }

  @Test
  void theInstalledRepositoryIdLocksTheInstallation() throws Exception {
    final License installed = licenseInstallService.install(new License(Map.of(REPOSITORY_ID, "repo-1")), "first key");
    // Once repo-1 is installed, a license naming repo-2 is refused.
    assertThrows(LicenseRepositoryIdException.class, () -> licenseInstallService.install(new License(Map.of(REPOSITORY_ID, "repo-2")), "other"));
    // A license without REPOSITORY_ID is refused too, since null does not equal repo-1, although
    // it has not expired.
    assertThrows(LicenseRepositoryIdException.class, () -> licenseInstallService.install(expiringAfter(today), "none"));
    assertSame(installed, licenseService.getLicense());

    // Same repository and not expired, so it replaces the installed license and its text
    // overwrites the file.
    final License renewed = licenseInstallService.install(new License(Map.of(REPOSITORY_ID, "repo-1", EXPIRES_AFTER, today.toString())), "renewed key");
    assertSame(renewed, licenseService.getLicense());
    assertEquals("renewed key", Files.readString(licenseFile));
    // That text is not a signed key, so a restart reads the dummy license from the file.
    assertTrue(new LicenseService(licenseFile.toString()).getLicense().isDummyLicense());
  }

  @Test
  void renewalIsAskedForWithinThirtyDaysOfExpiry() throws Exception {
    // The dummy license has no EXPIRES_AFTER, so there is no message.
    assertNull(licenseInstallService.getLicenseRenewalMessage());
    // Today plus 31 is after today plus 30, so still no message.
    licenseInstallService.install(expiringAfter(today.plusDays(31)), "key");
    assertNull(licenseInstallService.getLicenseRenewalMessage());
    // Today plus 30 is not after the limit, so the message appears.
    licenseInstallService.install(expiringAfter(today.plusDays(30)), "key");
    assertEquals("Please renew your license: its last valid day is " + today.plusDays(30).toString("MMMM d, yyyy") + ".",
        licenseInstallService.getLicenseRenewalMessage());
  }
}
