/*
 * Blocks requests with HTTP 402 unless the request's path info is in a configured whitelist or the
 * license service's current license is a real license that passes validation. initFilterBean reads
 * the whitelist once from the comma-separated whiteListedPaths init-param and pulls the license
 * service from the Spring context; setLicenseService can supply it directly instead. The license
 * is fetched and validated anew on every request, so a license installed elsewhere takes effect
 * without a restart.
 */
package com.torrotro.license;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.license.service.LicenseService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;
import org.springframework.web.filter.OncePerRequestFilter;

public class LicenseValidationFilter extends OncePerRequestFilter {
  private static final Logger logger = LoggerFactory.getLogger(LicenseValidationFilter.class);
  public static final String WHITE_LISTED_PATHS = "whiteListedPaths";

  @Autowired
  private LicenseService licenseService;

  /**
   * Matched exactly against getPathInfo, with no prefixes or patterns.
   */
  private HashSet<String> whiteList = new HashSet<>();

  @Override
  protected void initFilterBean()  {
    logger.trace("Added LicenseCheckFilter to the mix.");
    SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
    // A missing init-param becomes an empty string rather than null before splitting.
    final String whiteListedPathsString = Optional.ofNullable(getFilterConfig().getInitParameter(WHITE_LISTED_PATHS)).orElse("");
    this.whiteList = new HashSet<>(Strings.split(whiteListedPathsString, ","));
  }

  @Override
  public void afterPropertiesSet() {
    // nothing to do
  }

  @SuppressWarnings("unused")
  public void setLicenseService(LicenseService licenseService) {
    Checks.checkNotNull(licenseService, "LicenseCheckFilter: Could not find license check service");
    this.licenseService = licenseService;
  }

  @Override
  protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
    if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse))
      return;

    final License license = licenseService.getLicense();
    final String pathInfo = request.getPathInfo();

    // Checked first, so whitelisted paths pass even with no valid license.
    if (whiteList.contains(pathInfo)) {
      logger.debug("Path {} is white listed", pathInfo);
      filterChain.doFilter(request, response);
    } else if (license.isDummyLicense() || !licenseIsValid()) {
      logger.debug("This license is invalid: {}", license);
      // 402 Payment Required
      response.sendError(402, "License expired");
    } else {
      filterChain.doFilter(request, response);
    }
  }

  /**
   * Turns a LicenseViolationException into false; any other exception from validate propagates out
   * of the filter.
   */
  private boolean licenseIsValid() {
    try {
      licenseService.validate();
      return true;
    } catch (LicenseViolationException e) {
      logger.debug("Invalid license:", e);
    }
    return false;
  }

  @Override
  public void destroy() {
    // nothing to do
  }
}
