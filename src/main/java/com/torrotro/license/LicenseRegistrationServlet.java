/*
 * Serves a license registration page rendered from a Mustache template: GET shows the empty form,
 * and POST tries to install the submitted license text and renders the same page with a success or
 * warning message. Page settings such as product name, logo, fonts, favicon and activation URL
 * start as field defaults and are overridden in init by servlet init-params. Each request builds a
 * fresh RegistrationViewModel, fills it with the outcome, and flattens it with toScope into the
 * map the template reads. The two services arrive either through the constructor or from the
 * Spring context during init.
 */
package com.torrotro.license;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.torrotro.license.service.LicenseInstallService;
import com.torrotro.license.service.LicenseService;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

@SuppressWarnings("serial")
public class LicenseRegistrationServlet extends HttpServlet {

  public static final String PRODUCT_NAME = "productName";
  public static final String PRODUCT_LOGO_URL = "productLogoUrl";
  public static final String REGISTRATION_TEMPLATE_FILENAME = "registration.mustache";
  public static final String REGISTRATION_VIEW_MODEL_KEY = "registration-view-model";
  public static final String FONT_LOCATION_EOT = "fontLocationEot";
  public static final String FONT_LOCATION_TTF = "fontLocationTtf";
  public static final String FAVICON = "favicon";
  public static final String FAVICON_TYPE = "faviconType";
  public static final String ACTIVATION_URL = "activationUrl";

  private Logger logger = LoggerFactory.getLogger(LicenseRegistrationServlet.class);

  @Autowired
  private LicenseInstallService licenseInstallService;

  @Autowired
  private LicenseService licenseService;

  /**
   * Shown when no productName init-param is set; the value is output as text, so the braces appear
   * on the page as a hint rather than acting as a tag.
   */
  private String productName = "{{Define productName init-param}}";

  private String productLogoUrl = "";

  private String fontLocationEot = "fonts/open-sans/OpenSans-Regular-webfont.eot";

  private String fontLocationTtf = "fonts/open-sans/OpenSans-Regular-webfont.ttf";

  private String favicon = "favicon.ico";

  private String faviconType = "image/x-icon";

  private String activationUrl = "";

  public LicenseRegistrationServlet(LicenseInstallService licenseInstallService, LicenseService licenseService) {
    this.licenseInstallService = licenseInstallService;
    this.licenseService = licenseService;
  }

  public LicenseRegistrationServlet() {}

  @Override
  public void init(final ServletConfig config) throws ServletException {
    super.init(config);
    // A container-created instance uses the no-arg constructor, so the services are only filled
    // here from the web application's Spring context, which is why this must run before any
    // request.
    SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);

    // Each init-param replaces its default only when present; a param given as an empty string
    // still replaces it.
    if (config.getInitParameter(PRODUCT_NAME) != null) { productName = config.getInitParameter(PRODUCT_NAME); }
    if (config.getInitParameter(PRODUCT_LOGO_URL) != null) { productLogoUrl = config.getInitParameter(PRODUCT_LOGO_URL); }
    if (config.getInitParameter(FONT_LOCATION_EOT) != null) { fontLocationEot = config.getInitParameter(FONT_LOCATION_EOT); }
    if (config.getInitParameter(FONT_LOCATION_TTF) != null) { fontLocationTtf = config.getInitParameter(FONT_LOCATION_TTF); }
    if (config.getInitParameter(FAVICON) != null) { favicon = config.getInitParameter(FAVICON); }
    if (config.getInitParameter(FAVICON_TYPE) != null) { faviconType = config.getInitParameter(FAVICON_TYPE); }
    if(config.getInitParameter(ACTIVATION_URL) != null) { activationUrl = config.getInitParameter(ACTIVATION_URL); }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    renderTemplate(resp, new RegistrationViewModel(req.getContextPath()), REGISTRATION_TEMPLATE_FILENAME);
  }


  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final RegistrationViewModel registrationViewModel = new RegistrationViewModel(req.getContextPath());

    final String licenseText = req.getParameter("license");

    // Null or empty input goes straight to the warning; text made only of whitespace counts as
    // provided and is passed to the install service.
    if (licenseTextIsProvided(licenseText)) {
      // Echoed back so the form keeps what the user typed, whichever branch follows.
      registrationViewModel.setLicenseText(licenseText);
      try {
        final License license = licenseInstallService.installNewLicense(licenseText);
        // A null result means the text was rejected without an exception.
        if (license != null) {
          registrationViewModel.setCanUseProduct();
          LocalDate validUntil = license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER);
          if (validUntil != null) {
            // The pattern gives the full month name, the day without padding and a four-digit
            // year.
            registrationViewModel.setValidMessage(String.format("Your license is valid until %s.", validUntil.toString("MMMM d, yyyy")));
          } else {
            registrationViewModel.setValidMessage("Your license is valid.");
          }
          registrationViewModel.setLicense(license);
        } else {
          registrationViewModel.setWarningMessage("The license key provided is not valid.");
        }
      } catch(LicenseRepositoryIdException e) {
        registrationViewModel.setWarningMessage("This installation is locked to a previous license. Please renew your license.");
      } catch (LicenseViolationException e) {
        registrationViewModel.setWarningMessage(String.format("There is a problem with the provided license key: %s.", e.getMessage()));
      } catch (Exception e) {
        logger.warn("Failed to install license", e);
        registrationViewModel.setWarningMessage(String.format("An error occurred while installing the license key: %s.", e.getMessage()));
      }

    } else {
      registrationViewModel.setWarningMessage("No license key was provided. Enter a license key in the field above.");
    }

    // Runs after the install attempt, so the license shown is whatever the service now holds,
    // replacing the one set a few lines above.
    pageContent(registrationViewModel);

    renderTemplate(resp, registrationViewModel, REGISTRATION_TEMPLATE_FILENAME);
  }

  /**
   * Called only on POST, so the GET page carries no license details or renewal message.
   */
  private void pageContent(RegistrationViewModel registrationViewModel) {
    registrationViewModel.setLicenseRenewalMessage(licenseInstallService.getLicenseRenewalMessage());
    registrationViewModel.setLicense(licenseService.getLicense());
  }

  private boolean licenseTextIsProvided(final String licenseText) {
    return (licenseText != null && !"".equals(licenseText));
  }

  /**
   * The template is loaded relative to this class's package and compiled on every call.
   * emptyStringIsFalse lets an empty message hide its section, and defaultValue makes keys absent
   * from the scope, such as license details, render as empty text.
   */
  private void renderTemplate(HttpServletResponse resp, RegistrationViewModel registrationViewModel, String templateFile) throws IOException {
    final InputStream resource = this.getClass().getResourceAsStream(templateFile);

    final InputStreamReader reader = new InputStreamReader(resource);
    Mustache.Compiler compiler = Mustache.compiler().emptyStringIsFalse(true).defaultValue("");

    Template template = compiler.compile(reader);

    Writer writer = resp.getWriter();
    resp.setContentType("text/html");
    template.execute(registrationViewModel.toScope(), writer);
  }

   /**
    * Inner rather than static so toScope can read the servlet's configuration fields. It starts
    * with submit enabled and use-product disabled until setCanUseProduct flips both.
    */
   class RegistrationViewModel {

    private final String contextPath;
    private String validMessage = "";
    private String warningMessage = "";
    private String submitLicenseState = "";
    private String useProductState = "disabled";
    private String licenseText = "";
    private License license;
    private String licenseRenewalMessage;

    /**
     * Ensures a trailing slash so the template can append relative paths: "" becomes "/", "/app"
     * becomes "/app/", "/app/" stays as is.
     */
    public RegistrationViewModel(String contextPath) {
      if (contextPath.endsWith("/"))
        this.contextPath = contextPath;
      else
        this.contextPath = contextPath + "/";
    }

    /**
     * The valid and warning messages are mutually exclusive; whichever setter ran last wins.
     */
    public void setValidMessage(String message) {
      warningMessage = "";
      validMessage = message;
    }

    public void setWarningMessage(String message) {
      warningMessage = message;
      validMessage = "";
    }

    public Map<String, Object> toScope() {
      Map<String, Object> scope = new HashMap<String, Object>();
      scope.put(PRODUCT_NAME, productName);
      scope.put(PRODUCT_LOGO_URL, productLogoUrl);
      scope.put(FONT_LOCATION_TTF, fontLocationTtf);
      scope.put(FONT_LOCATION_EOT, fontLocationEot);
      scope.put(FAVICON, favicon);
      scope.put(FAVICON_TYPE, faviconType);
      scope.put("contextPath", contextPath);
      scope.put(ACTIVATION_URL, activationUrl);
      scope.put("valid", validMessage);
      scope.put("warning", warningMessage);
      scope.put("submitLicenseState", submitLicenseState);
      scope.put("useProductState", useProductState);
      scope.put("licenseText", licenseText);
      scope.put("licenseRenewalMessage", licenseRenewalMessage);

      // License detail keys are added only for a real, non-dummy license.
      if (license != null && !license.isDummyLicense()) {
        String productString = license.getStringValue(LicenseProperty.PRODUCT);
        scope.put("product", productString);

        scope.put("licensedTo", license.getStringValue(LicenseProperty.LICENSED_TO));

        String contact = license.getStringValue(LicenseProperty.CONTACT);
        scope.put("contact", contact);

        scope.put("repositoryId", license.getStringValue(LicenseProperty.REPOSITORY_ID));
        scope.put("expiresAfter", license.getStringValue(LicenseProperty.EXPIRES_AFTER));
        scope.put("contactEmail", encodedEmailFromContact(contact));
        // Only for the Unregistered edition, two specific product names map to the keys deploy and
        // release, and any other product gives unknown.
        if (license.getStringValue(LicenseProperty.EDITION).equals(LicenseVersion4.Edition4.Unregistered.name())) {
          String productKey = "unknown";
          if (productString.equals("XL Deploy")) {
            productKey = "deploy";
          } else if (productString.equals("XL Release")) {
            productKey = "release";
          }
          scope.put("productUnregisteredKey", productKey);
        }
      }
      // Computed from the current date at each render.
      scope.put("copyrightYear", new LocalDate().getYear());
      return scope;
    }

    public void setCanUseProduct() {
      submitLicenseState = "disabled";
      useProductState = "";
    }

    public void setLicenseText(String licenseText) { this.licenseText = licenseText; }

    public void setLicense(License license) {
      this.license = license;
    }

    public void setLicenseRenewalMessage(String licenseRenewalMessage) {
      this.licenseRenewalMessage = licenseRenewalMessage;
    }
  }

  /**
   * For a contact that matches text<local@domain>, only the part between the first < and the first
   * > is kept; otherwise the whole contact is used. The result is URL-encoded, so @ becomes %40
   * and spaces become +.
   */
  static String encodedEmailFromContact(String contact) {
    Pattern emailPattern = Pattern.compile(".*<.*@.*>");
    String email;
    if (emailPattern.matcher(contact).matches()) {
      email = contact.substring(contact.indexOf('<')+1, contact.indexOf('>'));
    } else {
      email = contact;
    }
    try {
      return URLEncoder.encode(email, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Falls back to the raw, unencoded contact.
      return contact;
    }
  }

}
