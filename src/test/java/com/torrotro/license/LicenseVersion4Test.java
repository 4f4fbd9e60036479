/*
 * Checks that read returns null for text without '=', an unknown property name, a key without a
 * signature line, and a signature that fails verification.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseVersion4Test {

  @Test
  void textThatIsNotAVerifiedKeyReadsAsNull() throws Exception {
    assertNull(LicenseVersion4.read("not a license key"));
    assertNull(LicenseVersion4.read("PRODUCT=Server\nCOLOR=blue\nsignature=AAAA"));
    assertNull(LicenseVersion4.read("PRODUCT=Server\nEXPIRES_AFTER=2099-12-31"));
    final String forged = Base64.getEncoder().encodeToString(new byte[256]);
    // Strings.split trims each "\r", so these lines parse and the key fails only at verification.
    assertNull(LicenseVersion4.read("PRODUCT=Server\r\nLICENSED_TO=Someone\r\nEXPIRES_AFTER=2099-12-31\r\nsignature=" + forged + "\r\n"));
  }
}
