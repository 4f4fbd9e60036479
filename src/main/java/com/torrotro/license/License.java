package com.torrotro.license;

import java.util.EnumMap;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The values that a license key holds. A license without values is the dummy license that stands
 * in while none is installed.
 */
public class License {

  private final Map<LicenseProperty, String> values = new EnumMap<>(LicenseProperty.class);

  public License(Map<LicenseProperty, String> values) {
    this.values.putAll(values);
  }

  public String getStringValue(LicenseProperty property) {
    return values.get(property);
  }

  /**
   * Reads a yyyy-MM-dd value. Null when the license does not hold the property.
   */
  public LocalDate getLocalDateValue(LicenseProperty property) {
    final String value = values.get(property);
    return value == null ? null : LocalDate.parse(value);
  }

  public boolean isDummyLicense() {
    return values.isEmpty();
  }

  @Override
  public String toString() {
    return "License" + values;
  }
}
