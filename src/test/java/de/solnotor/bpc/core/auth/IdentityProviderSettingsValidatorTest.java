/*
 * Checks the identity provider settings validator through the running program's module manager,
 * which asks it before storing identity provider settings. Two batches are sent with validation
 * on: a switch to the jdbc provider with a data source that does not exist, and a session length
 * of zero minutes. Each must be refused with its own error code, and afterwards the stored
 * provider must still be karaf.
 */
package de.solnotor.bpc.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.module.AbstractModule;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The validator, as the module manager asks it before storing identity provider settings.
 */
class IdentityProviderSettingsValidatorTest {

    @Test
    void refusesAnUnknownDataSourceAndSessionsBelowOneMinute() throws Exception {
        // Called only to wait until the core module has built the identity provider, so that its
        // settings instance exists before it is read below.
        TestProgram.identityProvider();
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        ModuleConfiguration settings = ((AbstractModule) moduleManager.getModuleById("backendconnection"))
                .getModuleInstanceById(CoreModule.IDENTITY_PROVIDER_INSTANCE_ID).getConfiguration();

        // The data source and the provider switch go in one batch, so the refusal must cover both
        // values.
        SettingException unknownDataSource = assertThrows(SettingException.class, () -> moduleManager.updateSettings(List.of(
                new SimpleSettingImpl(settings.getSetting("identityProvider_jdbc_dataSource"), "no-such-data-source"),
                new SimpleSettingImpl(settings.getSetting("identityProvider"), "jdbc")), true));
        assertEquals(BpcErrorCode.DATABASE_DATASOURCE_NOT_FOUND, unknownDataSource.getErrorCode());

        SettingException noMinutes = assertThrows(SettingException.class, () -> moduleManager.updateSettings(List.of(
                new SimpleSettingImpl(settings.getSetting("identityProvider_sessionExpirationMinutes"), 0)), true));
        assertEquals(BpcErrorCode.VALIDATION_INVALID_INPUT, noMinutes.getErrorCode());
        // Still karaf after both refusals shows that the jdbc switch in the refused first batch
        // was not stored either.
        assertEquals("karaf", settings.getSettingValue("identityProvider").asString());
    }
}
