/*
 * Keeps users, hashed passwords, role pairs and group memberships in a relational database. It
 * serves both the Karaf JAAS BackingEngine methods and the application's IdentityManager methods,
 * and every SQL statement is looked up by key from the queries configuration. Each operation takes
 * a fresh connection from the DataSource, runs one or a few statements, commits explicitly when
 * autocommit is off, and closes the connection. Organisations are handled as groups. A group's
 * roles are stored as role pairs whose owner name carries the _g_: prefix, and listRoles expands
 * such entries recursively. Passwords pass through the Karaf EncryptionSupport both before they
 * are written and when they are checked.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.api.identityManagement.IdentityManagerUnsupportedOperationException;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.Encryption;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Error handling differs by entry point: the User-based addUser, getUser, getUsers and updateUser
 * report SQL failures as IdentityManagerException, while most other methods wrap them in an
 * unchecked RuntimeException, so callers must be ready for both.
 */
public class JDBCBackingEngine implements BackingEngine, IdentityManager {

    private static final Logger LOGGER = LogManager.getLogger(JDBCBackingEngine.class);

    /**
     * Supplies a new connection for every call; no connection is kept between calls, and each
     * try-with-resources block closes it on exit.
     */
    private final DataSource dataSource;
    /**
     * Used both to hash a password before it is inserted or updated and, in checkPassword, to
     * compare a plain password against the stored value.
     */
    private final EncryptionSupport encryptionSupport;
    /**
     * Provides the SQL text for each key, such as query.user or insert.user; the positional
     * arguments passed with each key must match the placeholders of the configured statement.
     */
    private final JDBCQueriesConfiguration queries;

    public JDBCBackingEngine(final DataSource dataSource, final EncryptionSupport encryptionSupport, final JDBCQueriesConfiguration queries) {
        this.dataSource = dataSource;
        this.encryptionSupport = encryptionSupport;
        this.queries = queries;
    }

    /**
     * Only logs, because each method opens and closes its own connection and no other state is
     * held here.
     */
    public void destroy() {
        LOGGER.debug("destroy");
    }

    /**
     * Maps one result row, keyed by upper-case column names, onto a User. The display name is the
     * first and last name joined by one space, so FIRSTNAME X and LASTNAME Y give "X Y".
     */
    private User _createUserFromRecord(Map<String, String> record){
        return UserFactory.getUser(
                record.get("USERNAME"),
                record.get("FIRSTNAME") + " "+record.get("LASTNAME"),
                record.get("FIRSTNAME"),
                record.get("LASTNAME"),
                record.get("EMAIL")
        );
    }

    /**
     * Overload without a session that calls the full getUser with null session and request.
     */
    public User getUser(String userName) throws IdentityManagerException {
        return getUser(null, null,  userName);
    }

    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("getUser requestingUserSession={}, request={}, userName={}", requestingUserSession, request, userId);

        try (final Connection connection = dataSource.getConnection()) {

            List<User> users = new ArrayList<>();
            // Runs query.user with the id as its only parameter and converts every row. Only the
            // first User is returned, so extra matching rows are dropped, and no match returns
            // null rather than throwing.
            for(Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), userId)){
                users.add(_createUserFromRecord(record));
            }
            return users.isEmpty() ? null : users.get(0);

        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USER", e);
        }
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getUsers");

        try (final Connection connection = dataSource.getConnection()) {

            List<User> users = new ArrayList<>();
            // Uses the same configured query that listUsers reads through rawSelect. Here each row
            // is read as a full record, and the USERNAME, FIRSTNAME, LASTNAME and EMAIL columns
            // feed _createUserFromRecord.
            for(Map<String, String> record : JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.users"))){
                users.add(_createUserFromRecord(record));
            }
            return users;

        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_GET_USERS", e);
        }
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getOrganisations");
        // Passes this engine to the converter, which builds the organisation set; the session and
        // request are not passed on.
        return BackingEngineDataConverter.getOrganisations(this);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.info("getRoles");
        // Returns all roles from query.roles, converted to the API Role type; unlike
        // listRoles(Principal), no group entries are expanded here.
        return BackingEngineDataConverter.asRoles(listRoles());
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {

        LOGGER.info("getRights");
        // Throws the unchecked UnsupportedOperationException, which a caller catching only the
        // declared IdentityManagerException will not intercept; the same holds for every other
        // method here that throws it.
        throw new UnsupportedOperationException("Get rights is not supported by this identity provider.");
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {

        LOGGER.info("getUserOrganisations requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);

        // The converter derives the user's organisations through this engine; the false argument
        // is the converter's own option and is passed as is.
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }

    @Override
    public List<User> getOrganisationUsers(UserSession requestingUserSession, HttpServletRequest request, String orgName)
            throws IdentityManagerException {

        LOGGER.info("getOrganisationUsers requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);

        throw new UnsupportedOperationException("Get organisation users is not supported by this identity provider.");
    }

    @Override
    public List<User> getRoleUsers(UserSession requestingUserSession, HttpServletRequest request, String roleName)
            throws IdentityManagerException {

        LOGGER.info("getRoleUsers requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);

        throw new UnsupportedOperationException("Get role users is not supported by this identity provider.");
    }

    @Override
    public Set<Role> getOrganisationRoles(UserSession requestingUserSession, HttpServletRequest request, String orgName)
            throws IdentityManagerException {

        LOGGER.info("getOrganisationRoles requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);

        throw new UnsupportedOperationException("Get organisation roles is not supported by this identity provider.");
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {

        LOGGER.info("getUserRoles requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);
        // Delegates to the converter with this engine and the user id, passing the same false
        // option as getUserOrganisations.
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId)
            throws IdentityManagerException {

        LOGGER.info("getUserRights requestingUserSession={}, request={}, userId={}", requestingUserSession, request, userId);

        throw new UnsupportedOperationException("Get user rights is not supported by this identity provider.");
    }

    @Override
    public List<User> getRightUsers(UserSession requestingUserSession, HttpServletRequest request, String rightName)
            throws IdentityManagerException {

        LOGGER.info("getRightUsers requestingUserSession={}, request={}, rightName={}", requestingUserSession, request, rightName);

        throw new UnsupportedOperationException("Get right users is not supported by this identity provider.");
    }

    @Override
    public Set<Role> getRoleMappedRoles(UserSession requestingUserSession, HttpServletRequest request, String roleName)
            throws IdentityManagerException {

        LOGGER.info("getRoleMappedRoles requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);

        throw new UnsupportedOperationException("Get role mapped roles is not supported by this identity provider.");
    }

    /**
     * Overload without a session that delegates with null session and request and rewraps any
     * IdentityManagerException as a RuntimeException.
     */
    public void addUser(final String username, final String password) {
        try {
            addUser(null, null, username, password);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("addUser requestingUserSession={}, request={}, username={}, password=...", requestingUserSession, request, userId);
        try {
            // A user created from id and password alone gets empty strings, not nulls, for first
            // name, last name and email.
            addUser(userId, userPassword, "", "", "");
        } catch (SQLException ex) {
            // An SQL failure here surfaces as RuntimeException, whereas the User overload below
            // reports it as IdentityManagerException.
            throw new RuntimeException("Error adding user", ex);
        }

    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException {
        LOGGER.info("addUser requestingUserSession={}, request={}, user={}, userPassword=...", requestingUserSession, request, user);

        try {
            // The user's id becomes the username value written by insert.user.
            addUser(user.getId(), userPassword, user.getFirstName(), user.getLastName(), user.getEmail());
        } catch (SQLException ex) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_ADD_USER", ex);
        }

    }

    /**
     * Shared insert path for both public addUser forms. The password is encrypted before a
     * connection is taken, so only the encrypted value reaches the statement.
     */
    private void addUser(final String username, final String password, final String firstName, final String lastName, final String email) throws SQLException {
        LOGGER.info("addUser username={}, password=..., firstName={}, lastName={}, email={}", username, firstName, lastName, email);

        final String encPassword = encrypt(password);
        try (final Connection connection = dataSource.getConnection()) {

            // The argument order must match insert.user: username, encrypted password, first name,
            // last name, email.
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.user"), username, encPassword, firstName, lastName, email);
            // JDBC rejects commit while autocommit is on, because the driver has already committed
            // each statement. With autocommit off, the insert would stay uncommitted when the
            // connection closes unless this commit runs.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }

        }
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName)
            throws IdentityManagerException {

        LOGGER.info("addOrganisation requestingUserSession={}, request={}, userId={}, orgName={}", requestingUserSession, request, userId, orgName);

        // Organisations map directly to groups.
        addGroup(userId, orgName);
    }

    @Override
    public void addNewOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName, String parentOrgName)
            throws IdentityManagerException {

        LOGGER.info("addNewOrganisation requestingUserSession={}, request={}, orgName={}, parentOrgName={}", requestingUserSession, request, orgName, parentOrgName);

        // Organisations are added here only together with a user through addOrganisation, and
        // createGroup is also unsupported, so a standalone organisation is reported as
        // unsupported.
        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ORGANISATION_UNSUPPORTED");
    }

    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.info("addRight requestingUserSession={}, request={}, userId={}, rightName={}", requestingUserSession, request, userId, rightName);

        throw new UnsupportedOperationException("Adding right to users is not supported by this identity provider.");
    }

    /**
     * Encrypts the new password, then runs update.pwd with the encrypted value first and the
     * username second; the commit follows the same autocommit rule as the inserts.
     */
    public void updatePassword(final String username, final String password) {
        LOGGER.info("updatePassword username={}, password=...", username);
        final String encPassword = encrypt(password);
        try (final Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("update.pwd"), encPassword, username);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error updating password", e);
        }
    }

    /**
     * Reads the stored value with query.pwd and lets the encryption support compare the plain
     * password against it. An unknown user returns false, and if several values come back only the
     * first is checked.
     */
    public boolean checkPassword(final String username, final String password) {
        LOGGER.info("checkPassword username={}, password=...", username);
        try (final Connection connection = dataSource.getConnection()) {
            final List<String> passwords = JDBCUtils.rawSelect(connection, queries.getQuery("query.pwd"), username);
            if (passwords.isEmpty()) {
                return false;
            }
            final String passwordFromDatabase = passwords.get(0);
            return encryptionSupport.checkPassword(password, passwordFromDatabase);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user password", e);
        }
    }

    /**
     * For example, if encrypt("secret") returns "secret" unchanged and an Encryption is
     * configured, that Encryption hashes the password instead. If getEncryption returns null, the
     * unchanged value is returned. A null or empty password never takes the fallback and is
     * returned as the support produced it.
     */
    private String encrypt(final String password) {
        String encryptedPassword = encryptionSupport.encrypt(password);
        // fall back to the encryption directly when the support returned the password unchanged
        if (!StringUtil.isNullOrEmpty(password) && password.equals(encryptedPassword)) {
            final Encryption encryption = encryptionSupport.getEncryption();
            if (encryption != null) {
                encryptedPassword = encryption.encryptPassword(password);
            }
        }
        return encryptedPassword;
    }

    /**
     * Overload without a session that delegates with null session and request and rewraps
     * IdentityManagerException as RuntimeException.
     */
    public void deleteUser(final String username) {
        try {
            deleteUser(null, null, username);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {

        LOGGER.info("deleteUser requestingUserSession={}, request={}, username={}", requestingUserSession, request, userId);

        // Removes the user's role pairs, then the group memberships, then the user row, all on one
        // connection. When autocommit is off, the three take effect together at the single commit,
        // and an exception before it leaves them uncommitted.
        try (final Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.roles"), userId);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.groups"), userId);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.user"), userId);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user", e);
        }
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {

        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, userId={}, orgName={}", requestingUserSession, request, userId, orgName);

        // Handled as a group removal, so deleteGroup drops both the membership row and the user's
        // _g_: role pair for that group.
        deleteGroup(userId, orgName);
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String orgName) throws IdentityManagerException {
        LOGGER.info("deleteOrganisation requestingUserSession={}, request={}, orgName={}", requestingUserSession, request, orgName);

        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ORGANISATION_UNSUPPORTED");
    }

    /**
     * Reads query.users as a list of strings and wraps each value in a UserPrincipal; a query with
     * no rows gives an empty list.
     */
    public List<UserPrincipal> listUsers() {
        LOGGER.info("listUsers");
        try (final Connection connection = dataSource.getConnection()) {
            final List<UserPrincipal> users = new ArrayList<>();
            for (String name : JDBCUtils.rawSelect(connection, queries.getQuery("query.users"))) {
                users.add(new UserPrincipal(name));
            }
            return users;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing users", e);
        }
    }

    /**
     * Checks only that a row exists. The returned principal carries the name that was passed in,
     * not a value from the row, and null means query.user found nothing.
     */
    public UserPrincipal lookupUser(final String username) {
        LOGGER.info("lookupUser username={}", username);
        try (final Connection connection = dataSource.getConnection()) {
            final List<Map<String, String>> select = JDBCUtils.rawRecordSelect(connection, queries.getQuery("query.user"), username);
            if (select.size() == 0) {
                return null;
            }
            return new UserPrincipal(username);
        } catch (SQLException e) {
            throw new RuntimeException("Error getting user", e);
        }
    }

    /**
     * A GroupPrincipal is looked up under its prefixed name, so group "admins" queries the roles
     * stored for "_g_:admins"; any other principal uses its plain name.
     */
    public List<RolePrincipal> listRoles(final Principal principal) {
        LOGGER.info("listRoles principal={}", principal);
        try (final Connection connection = dataSource.getConnection()) {
            if (principal instanceof GroupPrincipal) {
                return listRoles(connection, "_g_:" + principal.getName());
            }
            return listRoles(connection, principal.getName());
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }

    /**
     * A result starting with _g_: names a group, whose own roles are fetched with that full string
     * and added in its place. For example, if user u has "viewer" and "_g_:ops", and "_g_:ops" has
     * "deployer", the result is viewer, deployer. The order follows the query rows, and a role
     * reached through several groups appears once for each path.
     */
    private List<RolePrincipal> listRoles(final Connection connection, final String name) throws SQLException {
        LOGGER.info("listRoles connection=..., name={}", name);
        final List<RolePrincipal> roles = new ArrayList<>();
        for (String role : JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), name)) {
            if (role.startsWith("_g_:")) {
                roles.addAll(listRoles(connection, role));
            } else {
                roles.add(new RolePrincipal(role));
            }
        }
        return roles;
    }

    /**
     * Returns every role from query.roles without group expansion; getRoles converts this list.
     */
    private List<RolePrincipal> listRoles() {
        LOGGER.info("listRoles");
        try {
            List<RolePrincipal> roles = new ArrayList<>();
            try (final Connection connection = dataSource.getConnection()) {
                for (String name : JDBCUtils.rawSelect(connection, queries.getQuery("query.roles"))) {
                    roles.add(new RolePrincipal(name));
                }
            }
            return roles;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing roles", e);
        }
    }

    /**
     * Overload without a session that delegates with null session and request and rewraps
     * IdentityManagerException as RuntimeException.
     */
    public void addRole(final String username, final String role) {
        try {
            addRole(null, null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {

        LOGGER.info("addRole to user requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);

        try (final Connection connection = dataSource.getConnection()) {
            // Inserts one owner-role pair; addGroupRole also uses this path, passing a _g_:
            // prefixed owner name.
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding role to user", e);
        }
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);

        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_UNSUPPORTED");
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName)
            throws IdentityManagerException {

        LOGGER.info("addOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);

        // An organisation role is stored as a role of the group with the organisation's name.
        addGroupRole(orgName, roleName);
    }

    @Override
    public void addRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName)
            throws IdentityManagerException {

        LOGGER.info("addRoleMappedRole requestingUserSession={}, request={}, roleName={}, mappedRoleName={}", requestingUserSession, request, roleName, mappedRoleName);

        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_MAPPED_ROLE_TO_ROLE_UNSUPPORTED");
    }

    /**
     * Overload without a session that delegates with null session and request and rewraps
     * IdentityManagerException as RuntimeException.
     */
    public void deleteRole(final String username, final String role) {
        try {
            deleteRole(null, null, username, role);
        } catch (IdentityManagerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, request={}, userId={}, roleName={}", requestingUserSession, request, userId, roleName);

        try (final Connection connection = dataSource.getConnection()) {
            // Deletes the one owner-role pair given; deleteGroupRole and deleteGroup also use
            // delete.role with a prefixed owner or role name.
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.role"), userId, roleName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting role from user", e);
        }
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole requestingUserSession={}, request={}, roleName={}", requestingUserSession, request, roleName);

        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_UNSUPPORTED");
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName)
            throws IdentityManagerException {

        LOGGER.info("deleteOrganisationRole requestingUserSession={}, request={}, orgName={}, roleName={}", requestingUserSession, request, orgName, roleName);

        // Mirrors addOrganisationRole by removing the pair stored for the organisation's group.
        deleteGroupRole(orgName, roleName);
    }

    @Override
    public void deleteRoleMappedRole(UserSession requestingUserSession, HttpServletRequest request, String roleName, String mappedRoleName)
            throws IdentityManagerException {

        LOGGER.info("deleteRoleMappedRole requestingUserSession={}, request={}, roleName={}, mappedRoleName={}", requestingUserSession, request, roleName, mappedRoleName);

        throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_MAPPED_ROLE_FROM_ROLE_UNSUPPORTED");
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Delete user right is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String rightName) throws IdentityManagerException {

        throw new UnsupportedOperationException("Delete right is not supported by this identity provider.");
    }

    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException {
        LOGGER.info("updateUser requestingUserSession={}, request={}, user=...", requestingUserSession, request);
        try (final Connection connection = dataSource.getConnection()) {
            // The arguments follow update.user: first name, last name and email, with the id last
            // to select the row; the stored password is not touched.
            JDBCUtils.rawUpdate(connection
                    , queries.getQuery("update.user")
                    , user.getFirstName()
                    , user.getLastName()
                    , user.getEmail()
                    , user.getId()
            );
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IdentityManagerException(CoreErrorCode.IM_EXCEPTION, "CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER", e);
        }


    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("updateUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);

        // Delegates to updatePassword, so an SQL error surfaces as RuntimeException rather than
        // IdentityManagerException.
        updatePassword(userId, userPassword);
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {

        LOGGER.info("checkUserPassword requestingUserSession={}, request={}, userId={}, userPassword=...", requestingUserSession, request, userId);

        // Delegates to checkPassword, so an unknown user yields false and an SQL error surfaces as
        // RuntimeException.
        return checkPassword(userId, userPassword);
    }

    /**
     * Lists the user's direct group memberships from query.groups_of_user; unlike listRoles,
     * nothing is expanded further.
     */
    public List<GroupPrincipal> listGroups(final UserPrincipal principal) {
        LOGGER.info("listGroups principal={}", principal);
        try (final Connection connection = dataSource.getConnection()) {
            final List<GroupPrincipal> groups = new ArrayList<>();
            for (String group : JDBCUtils.rawSelect(connection, queries.getQuery("query.groups_of_user"), principal.getName())) {
                groups.add(new GroupPrincipal(group));
            }
            return groups;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }

    /**
     * Writes a membership row through insert.group with the username first and the group name
     * second; addOrganisation relies on this.
     */
    public void addGroup(final String username, final String groupName) {
        LOGGER.info("addGroup username={}, groupName={}", username, groupName);
        try (final Connection connection = dataSource.getConnection()) {
            JDBCUtils.rawUpdate(connection, queries.getQuery("insert.group"), username, groupName);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error adding user to group", e);
        }
    }

    public void deleteGroup(final String username, final String group) {
        LOGGER.info("deleteGroup username={}, group={}", username, group);
        try (final Connection connection = dataSource.getConnection()) {
            // First drops the user's role pair naming the group as _g_:group, which listRoles
            // would otherwise keep expanding into the group's roles. Then it drops the membership
            // row, and both changes commit together when autocommit is off.
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.role"), username, "_g_:" + group);
            JDBCUtils.rawUpdate(connection, queries.getQuery("delete.group"), username, group);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error deleting user from group", e);
        }
    }

    /**
     * For example, group "ops" with role "deployer" stores the pair ("_g_:ops", "deployer")
     * through the same insert.role statement that user roles use.
     */
    public void addGroupRole(final String group, final String role) {
        LOGGER.info("addGroupRole group={}, role={}", group, role);
        addRole("_g_:" + group, role);
    }

    /**
     * Removes the pair that addGroupRole stored, using the same _g_: prefix so that both sides
     * name the same owner.
     */
    public void deleteGroupRole(final String group, final String role) {
        LOGGER.info("deleteGroupRole group={}, role={}", group, role);
        deleteRole("_g_:" + group, role);
    }

    /**
     * Maps each group from query.groups to its direct roles joined by commas, so roles a and b
     * give "a,b". Nested _g_: entries are listed as they are, not expanded, and every lookup
     * shares one connection.
     */
    public Map<GroupPrincipal, String> listGroups() {
        LOGGER.info("listGroups");
        try (final Connection connection = dataSource.getConnection()) {
            final Map<GroupPrincipal, String> result = new HashMap<>();
            for (String group : JDBCUtils.rawSelect(connection, queries.getQuery("query.groups"))) {
                result.put(new GroupPrincipal(group), StringUtil.implode(",", JDBCUtils.rawSelect(connection, queries.getQuery("query.roles_of_user_or_group"), "_g_:" + group)));
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Error listing groups", e);
        }
    }

    /**
     * Standalone group creation is not offered; groups appear through the membership rows that
     * addGroup writes.
     */
    public void createGroup(final String group) {
        LOGGER.info("createGroup group={}", group);
        throw new UnsupportedOperationException("Create group is not supported by this identity provider.");
    }
}
