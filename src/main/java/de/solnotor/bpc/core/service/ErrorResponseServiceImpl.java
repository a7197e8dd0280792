/*
 * Turns message keys into localized texts. getMessage loads the bundle for the locale, or English
 * when none is given, and uses the key itself as the template when the bundle lacks it. It then
 * fills the parameters in through SystemException.fillIn. A bundle that cannot be loaded is
 * logged, and the raw key is used instead. shutdownService clears the ResourceBundle cache of this
 * class loader, so cached bundles are dropped when the service stops.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Looks message keys up in the {@code i18n/messages*.properties} bundles on the class path
 * (UTF-8, as {@link ResourceBundle} reads properties files). {@code i18n/messages.properties}
 * holds the English texts and is the fallback for every other language.
 */
public class ErrorResponseServiceImpl implements ErrorResponseService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ErrorResponseServiceImpl.class);

    /**
     * Base name in dotted form; ResourceBundle maps it to i18n/messages_<locale>.properties.
     */
    static final String BUNDLE_NAME = "i18n.messages";

    /**
     * Without the fallback to the JVM's default locale, so a language without a bundle of its
     * own gets the base bundle, which is English.
     */
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final BundleContext bundleContext;

    public ErrorResponseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public String getMessage(String messageKey, Map<String, Object> params, Locale locale) {
        // A null key gives null without any bundle lookup.
        if (messageKey == null) {
            return null;
        }
        // An unknown key is shown as the key text itself, with parameters still filled in.
        String template = messageKey;
        // Example: Locale.GERMAN loads messages_de when present, else the base English bundle,
        // because of the no-fallback control.
        ResourceBundle bundle = getBundle(locale == null ? Locale.ENGLISH : locale);
        // containsKey avoids the MissingResourceException that getString throws for unknown keys.
        if (bundle != null && bundle.containsKey(messageKey)) {
            template = bundle.getString(messageKey);
        }
        // A null params map becomes an empty one, so fillIn never receives null.
        return SystemException.fillIn(template, params == null ? Collections.emptyMap() : params);
    }

    private ResourceBundle getBundle(Locale locale) {
        try {
            // Loads through this class's class loader, so the properties files are looked up on
            // that loader's class path.
            return ResourceBundle.getBundle(BUNDLE_NAME, locale, ErrorResponseServiceImpl.class.getClassLoader(), CONTROL);
        } catch (MissingResourceException ex) {
            LOGGER.error("The message bundle {} was not found.", BUNDLE_NAME, ex);
            return null;
        }
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.debug("shutdownService");
        // Drops the bundles cached for this class loader, so they are not held after the service
        // stops.
        ResourceBundle.clearCache(ErrorResponseServiceImpl.class.getClassLoader());
    }
}
