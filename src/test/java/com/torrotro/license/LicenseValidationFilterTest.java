/*
 * Runs LicenseValidationFilter over one GET request under a license given in code and checks
 * whether the request reaches the rest of the chain. Overriding getLicense supplies the license,
 * so no license file or key signature plays a part.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrotro.license.service.LicenseService;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class LicenseValidationFilterTest {

  /**
   * The caller keeps the response to read its status; a null request on the returned chain means
   * the filter stopped the request.
   */
  private static MockFilterChain filterUnder(License license, MockHttpServletResponse response) throws Exception {
    final LicenseValidationFilter filter = new LicenseValidationFilter();
    filter.setLicenseService(new LicenseService("no-license-file") {
      @Override
      public License getLicense() {
        return license;
      }
    });
    final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/product/page");
    request.setPathInfo("/page");
    final MockFilterChain chain = new MockFilterChain();
    filter.doFilter(request, response, chain);
    return chain;
  }

  @Test
  void aRealLicensePassesRequestsOnUntilItHasExpired() throws Exception {
    final LocalDate today = new LocalDate();
    final MockHttpServletResponse response = new MockHttpServletResponse();
    // Today is the last valid day, so the request passes and the status stays 200.
    assertNotNull(filterUnder(new License(Map.of(LicenseProperty.EXPIRES_AFTER, today.toString())), response).getRequest());
    assertEquals(200, response.getStatus());

    // A day later the license has expired: the chain is not reached and the same response now
    // carries 402.
    assertNull(filterUnder(new License(Map.of(LicenseProperty.EXPIRES_AFTER, today.minusDays(1).toString())), response).getRequest());
    assertEquals(402, response.getStatus());
  }
}
