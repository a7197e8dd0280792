/*
 * Validates the identity-provider settings of the backend-connection module at two levels. The
 * single-setting validate checks one value at a time: the provider name, session expiration,
 * mapping structure, PKCE method and URI syntax. The multi-setting validate dispatches on the
 * chosen provider. For jdbc it resolves the data source through the tracked DatabaseManager; for
 * oidc or keycloak it checks the configuration and contacts the URLs over HTTP. Every failure is
 * thrown as a ValidationException with a message key and a field map, and both validate methods
 * return null when no check throws. The DatabaseManager tracker is created in the constructor, and
 * destroy hands this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.SettingValue;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.core.auth.oidc.OidcUri;
import de.solnotor.bpc.module.simple.SimpleSettingValueImpl;
import de.solnotor.bpc.util.BpcTrustStore;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class IdentityProviderSettingsValidator implements SettingValidator {

	private static final Logger LOGGER = LogManager.getLogger(IdentityProviderSettingsValidator.class);

	private final BundleContext bundleContext;
	/**
	 * Queried on each jdbc validation, so a missing DatabaseManager shows up as
	 * ServiceNotFoundException while validating, not while constructing.
	 */
	private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;

	public IdentityProviderSettingsValidator(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
		this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
	}

	@Override
	public void destroy() {
		LOGGER.info("destroy");

		BpcServicesTracker.stopAll(this);
	}

	@Override
	public boolean canValidate(String moduleId, String moduleInstanceId, String instanceType) {
		// Both comparisons ignore letter case; moduleInstanceId plays no part in the decision.
		return "backendconnection".equalsIgnoreCase(moduleId)
				&& "identity_provider".equalsIgnoreCase(instanceType);
	}

	@Override
	public boolean canValidate(Setting setting) {
		if ("identity_provider".equalsIgnoreCase(setting.getInstanceType())) {
			// contains compares exactly, so a name such as "IdentityProvider" is not accepted
			// here, even though validate compares names ignoring case.
			final List<String> settingsToValidate = Arrays.asList(
					"identityProvider",
					"identityProvider_mappings",
					"identityProvider_sessionExpirationMinutes",
					"identityProvider_oidc_metadataDiscoveryUri",
					"identityProvider_oidc_postAuthenticationRedirectUri",
					"identityProvider_oidc_postLogoutRedirectUri",
					"identityProvider_oidc_pkceMethod"
			);

			return settingsToValidate.contains(setting.getName());
		} else {
			return false;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FrontendWarningException> validate(Setting setting) throws ValidationException {
		LOGGER.info("validate setting:{}", setting);

		// Each block below tests the name on its own; since the names differ, at most one block
		// runs per call.
		if (setting.getName().equalsIgnoreCase("identityProvider")) {
			final String identityProvider = (String) setting.getValue();
			if (StringUtil.isNullOrEmpty(identityProvider)) {
				throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MISSING_IDENTITY_PROVIDER",
						MapUtil.mapOf("field", "identityProvider"));
			}

			// The match is case-sensitive, so "OIDC" is rejected while "oidc" passes.
			final List<String> knownIdentityProviders = Arrays.asList("local", "karaf", "jdbc", "keycloak", "oidc");
			if (!knownIdentityProviders.contains(identityProvider)) {
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_IDENTITY_PROVIDER",
						MapUtil.mapOf("field", "identityProvider", "identityProvider", identityProvider, "supportedIdentityProviders", knownIdentityProviders));
			}
		}

		if (setting.getName().equalsIgnoreCase("identityProvider_sessionExpirationMinutes")) {
			if (setting.getValue() == null) {
				throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_SETTING_MISSING", MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes"));
			}
			// The fallback -1 is itself caught by the <= 0 test; a value of 0 fails, and 1 or 30
			// passes.
			if (setting.getSettingValue().asInt(-1) <= 0) {
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_MIN_NUMERIC_VALUE",
						MapUtil.mapOf("field", "identityProvider_sessionExpirationMinutes", "minValue", 0));
			}
		}

		if (setting.getName().equalsIgnoreCase("identityProvider_mappings")) {
			final Object idpMappingsObject = setting.getValue();
			// A value that is not a Map, including null, skips mapping validation without error.
			if (idpMappingsObject instanceof Map) {
				validateIdentityProviderMappings((Map<String, Object>) idpMappingsObject);
			}
		}

		if (setting.getName().equalsIgnoreCase("identityProvider_oidc_pkceMethod")) {
			final String pkceMethodSettingValue = (String) setting.getValue();
			// Null or empty is accepted; any other value must match exactly, so "s256" is rejected
			// while "S256" passes.
			if (!StringUtil.isNullOrEmpty(pkceMethodSettingValue)) {
				final List<String> allowedPkceMethods = Arrays.asList("none", "plain", "S256");
				if (!allowedPkceMethods.contains(pkceMethodSettingValue)) {
					throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_UNKNOWN_PKCE_METHOD",
							MapUtil.mapOf("field", "identityProvider_oidc_pkceMethod", "pkceMethod", pkceMethodSettingValue, "allowedPkceMethods", allowedPkceMethods));
				}
			}
		}

		// these settings hold either a String or a List of maps with a "uri" entry
		if (setting.getName().equalsIgnoreCase("identityProvider_oidc_metadataDiscoveryUri")
				|| setting.getName().equalsIgnoreCase("identityProvider_oidc_postAuthenticationRedirectUri")
				|| setting.getName().equalsIgnoreCase("identityProvider_oidc_postLogoutRedirectUri")) {
			final Object value = setting.getValue();
			if (value != null) {
				try {
					// The object is built only for its parsing and then discarded; a syntax
					// problem arrives as URISyntaxException.
					new OidcUri(value);
				} catch (URISyntaxException e) {
					throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", MapUtil.mapOf("field", setting.getName(), "value", String.valueOf(value), "error", e.getMessage()));
				}
			}

		}

		// Reaching this line means no check threw, and null is returned rather than an empty list.
		return null;
	}

	// checks the top level keys and that assigned organisations, roles and rights don't differ only in letter case
	private void validateIdentityProviderMappings(Map<String, Object> mappings) throws ValidationException {
		LOGGER.info("validateIdentityProviderMappings mappings={}", mappings);

		// Keys are lowercased before the lookup, so "Roles" is accepted and "groups" throws.
		final Set<String> validTopLevelKeys = SetUtil.setOf("organisations", "roles", "rights", "users");
		for (String topLevelKey : mappings.keySet()) {
			if (!validTopLevelKeys.contains(topLevelKey.toLowerCase())) {
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_TOP_LEVEL_KEY_IN_MAPPINGS",
						MapUtil.mapOf("topLevelKey", topLevelKey, "field", "identityProvider_mappings"));
			}
		}

		// Each list gathers values from the whole mapping tree for one key, so a clash is caught
		// across different entries. For example, "Admin" in one place and "admin" in another
		// throws, while "Admin" twice passes.
		List<String> assignedOrganisations = new ArrayList<>();
		List<String> assignedRoles = new ArrayList<>();
		List<String> assignedRights = new ArrayList<>();

		caseSensitiveValuesCheck(mappings, assignedOrganisations, "assignedOrganisations");
		caseSensitiveValuesCheck(mappings, assignedRoles, "assignedRoles");
		caseSensitiveValuesCheck(mappings, assignedRights, "assignedRights");
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void caseSensitiveValuesCheck(Object mappings, List<String> alreadyAssignedValues, String assignedValuesKey) throws ValidationException {
		// Walks nested maps depth-first. A key equal to assignedValuesKey has its value read as a
		// list of strings and is not descended into; any other key's value is recursed into; a
		// value that is not a map ends that branch.
		if (mappings instanceof Map m) {
			for (Object mk : m.keySet()) {
				if (mk instanceof String && assignedValuesKey.equals(mk)) {
					List<String> assignedValues = (List<String>) m.get(assignedValuesKey);
					for (String assignedValue : assignedValues) {
						// check if value already exists in another letter case
						checkIfValueExistsAlreadyInOtherCaseSensitivity(alreadyAssignedValues, assignedValue, assignedValuesKey);
						alreadyAssignedValues.add(assignedValue);
					}
				} else {
					caseSensitiveValuesCheck(m.get(mk), alreadyAssignedValues, assignedValuesKey);
				}
			}
		}
	}

	/**
	 * Linear scan against every value seen so far; an exact duplicate passes, and only a case-only
	 * difference throws.
	 */
	private void checkIfValueExistsAlreadyInOtherCaseSensitivity(List<String> containerValues, String value, String assignedType) throws ValidationException {
		for (String containerValue : containerValues) {
			if (containerValue.equalsIgnoreCase(value) && !containerValue.equals(value)) {
				throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_INVALID_MAPPINGS_VALUE",
						MapUtil.mapOf("field", "identityProvider_mappings", "assignedType", assignedType, "value", value, "otherValue", containerValue));
			}
		}
	}

	@Override
	public List<FrontendWarningException> validate(String moduleId, String moduleInstanceId, String instanceType, Map<String, Setting> settings) throws ValidationException {
		LOGGER.info("validate moduleId={}, moduleInstanceId={}, instanceType={}, settings=...", moduleId, moduleInstanceId, instanceType);

		// The switch has no branch for "local" or "karaf", so those providers get no cross-setting
		// check.
		final String identityProvider = (String) settings.get("identityProvider").getValue();
		switch (identityProvider) {
			case "jdbc":
				validateJdbc(settings);
				break;
			case "oidc":
				validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_OIDC");
				break;
			case "keycloak":
				validateOidc(settings, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_KEYCLOAK");
				break;
		}

		return null;
	}

	private void validateJdbc(Map<String, Setting> settings) throws ValidationException {
		LOGGER.info("validateJdbc settings=...");

		final String datasourceName = (String) settings.get("identityProvider_jdbc_dataSource").getValue();
		if (StringUtil.isNullOrEmpty(datasourceName)) {
			throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_MISSING",
					MapUtil.mapOf("field", "identityProvider_jdbc_dataSource"));
		}

		try {
			final DatabaseManager databaseManager = this.databaseManagerTracker.getService();
			// The returned data source is not used; the call only proves it can be obtained, and
			// each failure is mapped to its own error code.
			databaseManager.getDataSource(datasourceName);
		} catch (ServiceNotFoundException e) {
			throw new ValidationException(BpcErrorCode.SERVICE_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATABASE_MANAGER_MISSING",
					MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName));
		} catch (DataSourceNotFoundException e) {
			throw new ValidationException(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_JDBC_DATASOURCE_DOES_NOT_EXIST",
					MapUtil.mapOf("field", "identityProvider_jdbc_dataSource", "dataSource", datasourceName));
		}
	}

	private void validateOidc(Map<String, Setting> settings, String validationErrorMessageKey) throws ValidationException {
		LOGGER.info("validateOidc settings=...");

		try {
			// Any exception from building or checking the configuration becomes one
			// ValidationException with the caller's key, so oidc and keycloak share this logic but
			// report different messages.
			final IdentityProviderConfiguration idpConfig = new IdentityProviderConfiguration(settings);
			OidcIdentityProvider.checkOidcConfiguration(idpConfig);
		} catch (Exception e) {
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, validationErrorMessageKey, MapUtil.mapOf("error", e.getMessage()), e);
		}

		// Runs only after the configuration check passed. The discovery URI is contacted over the
		// network, while the redirect URIs are only checked for presence.
		validateOidcUriSetting(settings, "identityProvider_oidc_metadataDiscoveryUri");
		validateUrlNonNullNorEmpty(settings, "identityProvider_oidc_postAuthenticationRedirectUri");
		validateUrlNonNullNorEmpty(settings, "identityProvider_oidc_postLogoutRedirectUri");
	}

	private void validateOidcUriSetting(Map<String, Setting> settings, String settingName) throws ValidationException {
		LOGGER.debug("validateOidcUriSetting settings=..., settingName={}", settingName);

		// the setting value is read as a list of uri maps
		try {
			Setting oidcUriSetting = settings.get(settingName);
			// Wrapping the setting lets its value be read as a list of uri maps for OidcUri.
			SettingValue oidcUriSettingValue = new SimpleSettingValueImpl(oidcUriSetting);
			final List<Map<String, Object>> oidcUriConfigValue = oidcUriSettingValue.asList();
			final OidcUri oidcUri = new OidcUri(oidcUriConfigValue);

			// A single URI gets a full request with a status check; with several, each is only
			// connected to, with no status check.
			if (oidcUri.isSingle()) {
				URI oidcURI = oidcUri.getURIs().iterator().next();
				validateUrl(oidcURI.toString(), settingName, true);
			} else {
				for (URI oidcURI : oidcUri.getURIs()) {
					validateUrl(oidcURI.toString(), settingName, false);
				}
			}

		} catch (URISyntaxException ex) {
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", MapUtil.mapOf("field", settingName, "error", ex.getMessage()));
		}
	}

	private void validateUrl(String url, String fieldName, boolean checkResponseCode) throws ValidationException {
		LOGGER.debug("validateUrl url={}, fieldName={}, checkResponseCode={}", url, fieldName, checkResponseCode);

		if (StringUtil.isNullOrEmpty(url)) {
			throw new ValidationException(BpcErrorCode.VALIDATION_MISSING_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_MISSING", MapUtil.mapOf("field", fieldName));
		}

		try {
			final URL u = new URL(url);
			u.toURI(); // check uri-syntax

			final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// Connect timeout is 20000 ms and read timeout 10000 ms, both of which fit in an int.
			conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(20));
			conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10));
			// Set before getResponseCode or connect, which are the calls that open the connection.
			BpcTrustStore.getInstance().setTo(conn);

			if (checkResponseCode) {
				int responseCode = conn.getResponseCode();
				conn.disconnect();
				// 2xx and 3xx codes pass; for example, 302 passes while 404 or 500 throws.
				if (responseCode < 200 || responseCode >= 400) {
					throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_UNEXPECTED_RESPONSE_CODE",
							MapUtil.mapOf("field", fieldName, "url", url, "responseCode", responseCode));
				}
			} else {
				conn.connect();
				conn.disconnect();
			}
		} catch (ValidationException ex) {
			// Rethrown as is, so the response-code error is not rewrapped by the catch-all below.
			throw ex;
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException ex) {
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SYNTAX_RELATED", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
		} catch (SSLException ex) {
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_SSL_RELATED", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
		} catch (Exception ex) {
			throw new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL", MapUtil.mapOf("field", fieldName, "url", url, "error", ex.getMessage()));
		}
	}

	private void validateUrlNonNullNorEmpty(Map<String, Setting> settings, String settingName) throws ValidationException {
		// One exception instance is built up front and thrown from any of the three failure
		// points.
		ValidationException error = new ValidationException(BpcErrorCode.VALIDATION_INVALID_INPUT, "CORE_ERROR_IDENTITY_PROVIDER_VALIDATION_URL_MISSING",
								MapUtil.mapOf("field", settingName));
		if (settings.get(settingName) == null) {
			throw error;
		}

		final Object value = settings.get(settingName).getValue();
		// Values of other types, including null, pass. In a list, items that are not maps are
		// skipped, and a map whose "uri" entry is missing or empty throws.
		if (value instanceof String s) {
			if (StringUtil.isNullOrEmpty(s)) {
				throw error;
			}
		} else if (value instanceof List<?> configValueAsList) {
			for (Object listItem : configValueAsList) {
				if (listItem instanceof Map<?, ?> patternMap && StringUtil.isNullOrEmpty(Objects.toString(patternMap.get("uri"), null))) {
					throw error;
				}
			}
		}
	}
}
