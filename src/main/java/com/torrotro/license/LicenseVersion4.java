package com.torrotro.license;

import com.torrotro.deployit.booter.local.utils.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The license key format: a NAME=value line for each LicenseProperty that the key holds (dates as
 * yyyy-MM-dd) and a line signature=Base64 with the SHA256withRSA signature of the property lines
 * joined by "\n", which verifies against the product's public key beside this class.
 */
public class LicenseVersion4 {

  public enum Edition4 { Unregistered }

  /**
   * Null when the text is not such a key or its signature does not verify.
   */
  public static License read(String text) throws IOException {
    final Map<LicenseProperty, String> values = new HashMap<>();
    final List<String> propertyLines = new ArrayList<>();
    String signature = null;
    try {
      for (String line : Strings.split(text, "\n")) {
        final int separator = line.indexOf('=');
        if (separator < 0) {
          return null;
        } else if (line.startsWith("signature=")) {
          signature = line.substring(separator + 1);
        } else {
          values.put(LicenseProperty.valueOf(line.substring(0, separator)), line.substring(separator + 1));
          propertyLines.add(line);
        }
      }
      if (signature == null) {
        return null;
      }
      final Signature verifier = Signature.getInstance("SHA256withRSA");
      try (InputStream publicKey = LicenseVersion4.class.getResourceAsStream("public-key.der")) {
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey.readAllBytes())));
      }
      verifier.update(String.join("\n", propertyLines).getBytes(StandardCharsets.UTF_8));
      return verifier.verify(Base64.getDecoder().decode(signature)) ? new License(values) : null;
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      // An unknown property name, a signature that is not Base64 or not an RSA signature.
      return null;
    }
  }
}
