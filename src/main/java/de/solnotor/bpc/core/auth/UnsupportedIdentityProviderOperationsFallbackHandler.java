/*
 * Keeps organisation, role and right assignments in the identity provider module configuration for
 * operations the identity provider itself cannot perform. initialize reads the
 * "identityProvider_mappings" setting and wraps it in an IdentityProviderMappings instance, which
 * every other method then reads or changes. Each add or delete call first changes that in-memory
 * mapping and then writes the whole mapping back as a new setting. The getters only read the
 * in-memory mapping and turn name sets into Organisation, Role or Right objects through the
 * factories. isUnsupportedOperationException lets callers decide when to send an operation here.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// this class is used to handle fallback if an operation is not supported by the identity provider
public class UnsupportedIdentityProviderOperationsFallbackHandler {

    private static final Logger LOGGER = LogManager.getLogger(UnsupportedIdentityProviderOperationsFallbackHandler.class);

    /**
     * Module configuration that initialize reads the mappings from and that each change is written
     * back to.
     */
    private ModuleConfiguration idpConfiguration;
    /**
     * The setting as read in initialize. Every write-back builds its replacement from this object,
     * and it is only reassigned by initialize, not after an update.
     */
    private Setting oldIdpMappingsSetting;
    /**
     * In-memory mappings shared by all methods. Changes land here first and are then persisted.
     */
    private IdentityProviderMappings idpMappings;

    public UnsupportedIdentityProviderOperationsFallbackHandler(ModuleConfiguration idpConfiguration) {
        initialize(idpConfiguration);
    }

    /**
     * Can also be called after construction to switch to another configuration. It reloads both
     * the setting and the mappings, so any earlier in-memory state is discarded.
     */
    public void initialize(ModuleConfiguration idpConfiguration) {
        this.idpConfiguration = idpConfiguration;

        oldIdpMappingsSetting = idpConfiguration.getSetting("identityProvider_mappings");
        idpMappings = new IdentityProviderMappings(oldIdpMappingsSetting);
    }

    /**
     * Returns true for UnsupportedOperationException and its subclasses, and for
     * IdentityManagerUnsupportedOperationException. Any other exception returns false, and so does
     * null, because instanceof is false for null.
     */
    public boolean isUnsupportedOperationException(Exception ex) {
        LOGGER.info("isUnsupportedOperationException ex=...");

        if( ex instanceof UnsupportedOperationException ) {
            return true;
        }

        if( ex instanceof IdentityManagerUnsupportedOperationException ) {
            return true;
        }

        return false;
    }

    /**
     * Writes the whole current mapping, not only the changed entry, into a new setting derived
     * from the one read in initialize. A SettingException reaches the caller after the in-memory
     * mapping has already changed.
     */
    private void updateIdpMappingsSettingInModuleConfiguration() throws SettingException {
        LOGGER.info("updateIdpMappingsSettingInModuleConfiguration");

        Setting updatedIdpMappingsSetting = new SimpleSettingImpl(oldIdpMappingsSetting, idpMappings.asMap());
        idpConfiguration.updateSetting(updatedIdpMappingsSetting, false);
    }

    /**
     * The mapping is changed before it is persisted, so the write-back contains the new entry. The
     * mapping method takes the organisation name first and the user id second, the reverse of this
     * method's parameters.
     */
    public void addOrganisation(String userId, String organisationName) throws SettingException {
        LOGGER.info("addOrganisation userId{}, organisationName={}", userId, organisationName);
        idpMappings.addOrganisationToUser(organisationName, userId);
        updateIdpMappingsSettingInModuleConfiguration();

    }

    public void deleteOrganisation(String userId, String organisationName) throws SettingException {
        LOGGER.info("deleteOrganisation userId{}, organisationName={}", userId, organisationName);
        idpMappings.removeOrganisationFromUser(organisationName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Organisation> getOrganisations() {
        LOGGER.info("getOrganisations");
        return OrganisationFactory.getOrganisations(
                idpMappings.getOrganisationsOfAllUsers()
        );
    }

    public Set<Organisation> getUserOrganisations(String userId) {
        LOGGER.info("getUserOrganisations userId={}", userId);
        return OrganisationFactory.getOrganisations(
                idpMappings.getOrganisationsOfUser( userId )
        );
    }

    /**
     * Returns only the organisations the mapping reports as manually set, while getOrganisations
     * covers the organisations of all users.
     */
    public Set<Organisation> getManuallySetOrganisationsFromIdpMappings() {
        LOGGER.info("getManuallySetOrganisationsFromIdpMappings");
        return OrganisationFactory.getOrganisations(
                idpMappings.getManuallySetOrganisations()
        );
    }

    public void addRole(String userId, String roleName) throws SettingException {
        LOGGER.info("addRole userId{}, roleName={}", userId, roleName);
        idpMappings.addRoleToUser(roleName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRole(String userId, String roleName) throws SettingException {
        LOGGER.info("deleteRole userId{}, roleName={}", userId, roleName);
        idpMappings.removeRoleFromUser(roleName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Role> getRoles() {
        LOGGER.info("getRoles");
        return RolesFactory.getRoles(
                idpMappings.getRolesOfAllUsers());
    }

    public Set<Role> getUserRoles(String userId) {
        LOGGER.info("getUserRoles userId={}", userId);
        return RolesFactory.getRoles(
                idpMappings.getRolesOfUser( userId )
        );
    }

    public Set<Role> getManuallySetRolesFromIdpMappings() {
        LOGGER.info("getManuallySetRolesFromIdpMappings");
        return RolesFactory.getRoles(
                idpMappings.getManuallySetRoles()
        );
    }

    public void addRight(String userId, String rightName) throws SettingException {
        LOGGER.info("addRight userId{}, rightName={}", userId, rightName);
        idpMappings.addRightToUser(rightName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public void deleteRight(String userId, String rightName) throws SettingException {
        LOGGER.info("deleteRight userId={}, rightName={}", userId, rightName);
        idpMappings.removeRightFromUser(rightName, userId);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    /**
     * Overload without a user: removes the right from every user in the mapping and persists once.
     */
    public void deleteRight(String rightName) throws SettingException {
        LOGGER.info("deleteRight rightName={}", rightName);
        idpMappings.removeRightFromAllUsers(rightName);
        updateIdpMappingsSettingInModuleConfiguration();
    }

    public Set<Right> getRights() {
        LOGGER.info("getRights");
        return RightFactory.getRights(
                idpMappings.getRightsOfAllUsers());
    }

    public Set<Right> getUserRights(String userId) {
        LOGGER.info("getUserRights userId={}", userId);
        return RightFactory.getRights(
                idpMappings.getRightsOfUser( userId )
        );
    }

    /**
     * Returns the user ids straight from the mapping, without wrapping them in Right or User
     * objects.
     */
    public Set<String> getRightUserIds(String rightName) {
        LOGGER.info("getRightUserIds rightName={}", rightName);
        return idpMappings.getUsersWithRight(rightName);
    }

    public Set<Right> getManuallySetRightsFromIdpMappings() {
        LOGGER.info("getManuallySetRightsFromIdpMappings");
        return RightFactory.getRights(
                idpMappings.getManuallySetRights()
        );
    }
}
