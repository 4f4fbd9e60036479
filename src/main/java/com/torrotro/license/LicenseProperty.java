/*
 * Names the values a license key can hold as NAME=value lines.
 */
package com.torrotro.license;

public enum LicenseProperty {
  PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, EDITION
}
