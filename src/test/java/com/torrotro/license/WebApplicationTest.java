/*
 * Boots the web application in an embedded Jetty server once for all tests and drives it over
 * HTTP. The webapp is served from src/main/webapp combined with stubs/webapp, and
 * stubs/product-web.xml overrides entries in web.xml. The tests cover the registration page, the
 * messages for posted keys and which product paths pass the license filter.
 */
package com.torrotro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web application as mvn jetty:run starts it: web.xml, its Spring context and the stand-in product.
 */
class WebApplicationTest {

  private static final HttpClient client = HttpClient.newHttpClient();
  private static Server server;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
    // server.getURI later gives the real address.
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    final WebAppContext webApp = new WebAppContext();
    webApp.setBaseResource(webApp.getResourceFactory().newResource(List.of(Path.of("src/main/webapp").toUri(), Path.of("stubs/webapp").toUri())));
    webApp.setOverrideDescriptor("stubs/product-web.xml");
    // Parent-first class loading makes the webapp use the classes already on the test classpath.
    webApp.setParentLoaderPriority(true);
    server.setHandler(webApp);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(server.getURI().resolve(path));
  }

  /**
   * Posts the key URL-encoded in the license form field, as the registration form does, and
   * returns the page body.
   */
  private static String postLicense(String licenseText) throws Exception {
    return send(request("/productregistration").header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("license=" + URLEncoder.encode(licenseText, StandardCharsets.UTF_8)))).body();
  }

  @Test
  void theRegistrationPageShowsTheProductNameAndTheForm() throws Exception {
    final String page = send(request("/productregistration")).body();
    assertTrue(page.contains("<h1>Torrotro Server</h1>"), page);
    assertTrue(page.contains("<form method=\"post\">") && page.contains("name=\"license\""), page);
  }

  @Test
  void postingAKeyShowsTheMessageForIt() throws Exception {
    // Empty text and text that is not a verified key each get their own message.
    assertTrue(postLicense("").contains("No license key was provided."));
    assertTrue(postLicense("PRODUCT=Torrotro Server\nsignature=AAAA").contains("The license key provided is not valid."));
  }

  @Test
  void theFilterPassesTheWhitelistedPathAndRefusesOthersWhileNoLicenseIsInstalled() throws Exception {
    final HttpResponse<String> whitelisted = send(request("/product/index.html"));
    assertEquals(200, whitelisted.statusCode());
    assertTrue(whitelisted.body().contains("Stand-in for the guarded product"));
    // With no license installed, /product/index.html is served while another product path gets
    // 402.
    assertEquals(402, send(request("/product/other")).statusCode());
  }
}
