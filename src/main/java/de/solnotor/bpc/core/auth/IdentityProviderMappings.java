/*
 * Keeps identity-provider mappings as a nested structure of group, entry key and assigned key,
 * ending in a list of names, and answers lookups and edits on it. The public getters and mutators
 * only choose the group and assigned key, then delegate to private helpers that all work on the
 * single mappings field. Reading one entry, adding a value and removing a value from one entry
 * turn the group into a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so entry keys such as
 * user ids match regardless of case. The two write paths store that map back, so the group stays
 * case-insensitive for later calls. Removals prune lists, entries and groups that become empty,
 * and every Set-returning reader builds a fresh HashSet rather than exposing a stored list.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IdentityProviderMappings {

  private static final Logger LOGGER = LogManager.getLogger(IdentityProviderMappings.class);

  //all possible top-level mappings
  public static final String ORGANISATIONS = "organisations";

  public static final String ROLES = "roles";

  public static final String RIGHTS = "rights";

  public static final String USERS = "users";

  //possible value keys for the different mapping groups (see above)
  public static final String ASSIGNED_ORGANISATIONS = "assignedOrganisations";

  /**
   * Assigned keys sit at the third level under each entry, while the manually set organisation,
   * role and right values use the assigned key "values" under entries named with a leading
   * underscore.
   */
  public static final String ASSIGNED_ROLES = "assignedRoles";

  public static final String ASSIGNED_RIGHTS = "assignedRights";

  /**
   * Shape is group, then entry key, then assigned key, then list of names, e.g. users, "alice",
   * assignedRoles, ["admin"]; _addValue keeps each list in insertion order and free of duplicates.
   */
  private Map<String, Map<String, Map<String, List<String>>>> mappings = null;

  public IdentityProviderMappings(final Setting mappingsSetting) {
    // The cast checks only that the value is a Map; the nested types are not checked until a
    // helper reads them.
    this((Map<String, Map<String, Map<String, List<String>>>>) mappingsSetting.getValue());
  }

  public IdentityProviderMappings(final Map<String, Map<String, Map<String, List<String>>>> mappings) {
    try {
      // Null gives an empty mapping; otherwise the result of MapUtil.deepCopy is kept instead of
      // the caller's map itself.
      this.mappings = mappings == null ? new HashMap<>() : MapUtil.deepCopy(mappings);
    } catch (final IOException ex) {
      //only log the error and continue with an empty mapping
      LOGGER.error("Should theoretically not happen ... but the deep copy of the identity provider mapping failed. As result of this, the mapping gets ignored.",
          ex);

      // Falling back to an empty map means every getter returns an empty set and counts return 0,
      // instead of the constructor throwing.
      this.mappings = new HashMap<>();
    }
  }

  public Map<String, Object> asMap() {
    // Copies only the outer map; the nested entry maps and lists are the same objects, so changes
    // made through them reach this instance.
    return new HashMap<>(this.mappings);
  }

  //////////////////
  // ORGANISATION //
  //////////////////

  public Set<String> getManuallySetOrganisations() {
    // Reads the list under group "organisations", entry "_organisations", assigned key "values";
    // the entry name is matched ignoring case.
    return _getValues(ORGANISATIONS, "values", "_organisations");
  }

  //////////
  // ROLE //
  //////////

  public Set<String> getManuallySetRoles() {
    return _getValues(ROLES, "values", "_roles");
  }

  ///////////
  // RIGHT //
  ///////////

  public Set<String> getManuallySetRights() {
    return _getValues(RIGHTS, "values", "_rights");
  }

  ////////////
  // COMMON //
  ////////////

  public Set<String> getAssignedOrganisations(final String topLevelKey, final String objectName) {
    // topLevelKey picks the group in which objectName is looked up, e.g.
    // getAssignedOrganisations(ROLES, "editor") returns the list at roles, "editor",
    // assignedOrganisations.
    return _getValues(topLevelKey, ASSIGNED_ORGANISATIONS, objectName);
  }

  public Set<String> getAssignedRoles(final String topLevelKey, final String objectName) {
    return _getValues(topLevelKey, ASSIGNED_ROLES, objectName);
  }

  public Set<String> getAssignedRights(final String topLevelKey, final String objectName) {
    return _getValues(topLevelKey, ASSIGNED_RIGHTS, objectName);
  }

  //////////
  // USER //
  //////////

  public long getUsersCnt() {
    // Counts the entries in the users group, i.e. how many user ids have any mapping; 0 when the
    // group is absent.
    return _getCnt(USERS);
  }

  public Set<String> getOrganisationsOfAllUsers() {
    // Union over all users; a name listed for several users appears once in the returned set.
    return _getValues(USERS, ASSIGNED_ORGANISATIONS);
  }

  public Set<String> getOrganisationsOfUser(final String userId) {
    return _getValues(USERS, ASSIGNED_ORGANISATIONS, userId);
  }

  public void addOrganisationToUser(final String organisation, final String userId) {
    this._addValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
  }

  public void removeOrganisationFromUser(final String organisation, final String userId) {
    this._removeValue(USERS, ASSIGNED_ORGANISATIONS, userId, organisation);
  }

  public Set<String> getRolesOfAllUsers() {
    return _getValues(USERS, ASSIGNED_ROLES);
  }

  public Set<String> getRolesOfUser(final String userId) {
    return _getValues(USERS, ASSIGNED_ROLES, userId);
  }

  public void addRoleToUser(final String role, final String userId) {
    this._addValue(USERS, ASSIGNED_ROLES, userId, role);
  }

  public void removeRoleFromUser(final String role, final String userId) {
    this._removeValue(USERS, ASSIGNED_ROLES, userId, role);
  }

  public Set<String> getRightsOfAllUsers() {
    return _getValues(USERS, ASSIGNED_RIGHTS);
  }

  public Set<String> getRightsOfUser(final String userId) {
    return _getValues(USERS, ASSIGNED_RIGHTS, userId);
  }

  public void addRightToUser(final String right, final String userId) {
    this._addValue(USERS, ASSIGNED_RIGHTS, userId, right);
  }

  public void removeRightFromUser(final String right, final String userId) {
    this._removeValue(USERS, ASSIGNED_RIGHTS, userId, right);
  }

  public void removeRightFromAllUsers(final String right) {
    // The right is matched exactly, including case, while user ids passed to the single-user
    // methods match ignoring case.
    this._removeValueFromAllEntries(USERS, ASSIGNED_RIGHTS, right);
  }

  public Set<String> getUsersWithRight(final String rightName) {
    // The right name is compared case-sensitively through List.contains, and user ids come back
    // spelled as stored.
    return this._getEntryKeysWithAssignedValue(USERS, ASSIGNED_RIGHTS, rightName);
  }

  ////////////////////
  // HELPER METHODS //
  ////////////////////

  /**
   * @return The number of existing 'sub-entries'
   */
  private long _getCnt(final String topLevelKey) {
    if (!StringUtil.isNullOrEmpty(topLevelKey)) {
      if (this.mappings.containsKey(topLevelKey)) {
        return this.mappings.get(topLevelKey).size();
      }
    }

    return 0;
  }

  private Set<String> _getValues(final String topLevelKey, final String assignedKey, final String entryKey) {
    final Set<String> result = new HashSet<>();

    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey)) {
      if (this.mappings.containsKey(topLevelKey)) {
        // This case-insensitive map is built for the lookup only and not stored back, so a read
        // leaves the mappings unchanged. If two stored keys differ only in case, putAll keeps the
        // first spelling with the value of the later one in iteration order.
        final Map<String, Map<String, List<String>>> topLevelValues = this._asMapWithCaseInsensitiveKeys(this.mappings.get(topLevelKey));

        if (topLevelValues.containsKey(entryKey)) {
          final Object entryValueObject = topLevelValues.get(entryKey);

          // An entry holding something other than a map yields an empty set, which matters because
          // the setting value is cast unchecked.
          if (entryValueObject instanceof Map) {
            final Map<String, List<String>> entryValue = topLevelValues.get(entryKey);

            if (entryValue.containsKey(assignedKey)) {
              result.addAll(entryValue.get(assignedKey));
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Method to get all assigned values of all entries.
   */
  private Set<String> _getValues(final String topLevelKey, final String assignedKey) {
    final Set<String> result = new HashSet<>();

    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(assignedKey)) {
      if (this.mappings.containsKey(topLevelKey)) {
        // Iterates the stored group directly; no case folding is needed because every entry is
        // visited.
        final Map<String, Map<String, List<String>>> topLevelValues = this.mappings.get(topLevelKey);

        for (final String entryKey : topLevelValues.keySet()) {
          final Map<String, List<String>> entryValue = topLevelValues.get(entryKey);

          if (entryValue.containsKey(assignedKey)) {
            result.addAll(entryValue.get(assignedKey));
          }
        }
      }
    }

    return result;
  }

  private Set<String> _getEntryKeysWithAssignedValue(final String topLevelKey, final String assignedKey, final String value) {
    final Set<String> result = new HashSet<>();

    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(assignedKey) && !StringUtil.isNullOrEmpty(value)) {
      if (this.mappings.containsKey(topLevelKey)) {
        final Map<String, Map<String, List<String>>> topLevelValues = this.mappings.get(topLevelKey);

        for (final Map.Entry<String, Map<String, List<String>>> entry : topLevelValues.entrySet()) {
          final Map<String, List<String>> entryValue = entry.getValue();

          // An entry qualifies only if its list for assignedKey holds exactly this value.
          if (entryValue.containsKey(assignedKey) && entryValue.get(assignedKey).contains(value)) {
            result.add(entry.getKey());
          }
        }
      }
    }

    return result;
  }

  /**
   * @param entryKey    (example: the user id)
   * @param assignedKey (example: "assignedOrganisations")
   */
  private void _addValue(final String topLevelKey, final String assignedKey, final String entryKey, final String value) {
    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey)
        && !StringUtil.isNullOrEmpty(value)) {
      // A missing group comes back as an empty TreeMap, so the first add creates it; storing it
      // back makes the group case-insensitive, and "Alice" and "alice" then share one entry.
      final Map<String, Map<String, List<String>>> topLevelValues = this._asMapWithCaseInsensitiveKeys(this.mappings.get(topLevelKey));
      this.mappings.put(topLevelKey, topLevelValues);

      if (!topLevelValues.containsKey(entryKey)) {
        topLevelValues.put(entryKey, new HashMap<>());
      }

      final Map<String, List<String>> entryValues = topLevelValues.get(entryKey);

      if (!entryValues.containsKey(assignedKey)) {
        entryValues.put(assignedKey, new ArrayList<>());
      }

      final List<String> assignedValues = entryValues.get(assignedKey);

      // Adding "admin" to "alice" twice leaves the list as ["admin"].
      if (!assignedValues.contains(value)) {
        assignedValues.add(value);
      }
    }
  }

  /**
   * @param entryKey    (example: the user id)
   * @param assignedKey (example: "assignedOrganisations")
   */
  private void _removeValue(final String topLevelKey, final String assignedKey, final String entryKey, final String value) {
    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(entryKey) && !StringUtil.isNullOrEmpty(assignedKey)
        && !StringUtil.isNullOrEmpty(value)) {
      if (!this.mappings.containsKey(topLevelKey)) {
        return;
      }

      final Map<String, Map<String, List<String>>> topLevelValues = this._asMapWithCaseInsensitiveKeys(this.mappings.get(topLevelKey));
      // Stored back as in _addValue, so removing an emptied entry below reaches the mappings.
      this.mappings.put(topLevelKey, topLevelValues);

      if (!topLevelValues.containsKey(entryKey)) {
        return;
      }

      final Map<String, List<String>> entryValues = topLevelValues.get(entryKey);

      if (!entryValues.containsKey(assignedKey)) {
        return;
      }

      final List<String> assignedValues = entryValues.get(assignedKey);

      // List.remove(Object) drops only the first occurrence, so a list from the setting holding a
      // value twice keeps one copy. When the value is absent the method returns here, leaving any
      // empty containers already present untouched.
      if (assignedValues.contains(value)) {
        assignedValues.remove(value);

        if (assignedValues.isEmpty()) {
          entryValues.remove(assignedKey);
        }
      } else {
        return;
      }

      // Pruning cascades: if "alice" had only assignedRoles ["admin"], removing "admin" drops the
      // list, then the alice entry, and the users group too when alice was its last entry.
      if (entryValues.isEmpty()) {
        topLevelValues.remove(entryKey);
      }

      if (topLevelValues.isEmpty()) {
        this.mappings.remove(topLevelKey);
      }
    }
  }

  /**
   * @param assignedKey (example: "assignedOrganisations")
   */
  private void _removeValueFromAllEntries(final String topLevelKey, final String assignedKey, final String value) {
    if (!StringUtil.isNullOrEmpty(topLevelKey) && !StringUtil.isNullOrEmpty(assignedKey) && !StringUtil.isNullOrEmpty(value)) {
      if (!this.mappings.containsKey(topLevelKey)) {
        return;
      }

      final Map<String, Map<String, List<String>>> topLevelValues = this.mappings.get(topLevelKey);

      // Keys are collected and removed after the loop, because removing from topLevelValues while
      // iterating its entrySet would throw ConcurrentModificationException.
      final List<String> entryKeysToRemove = new ArrayList<>();

      for (final Map.Entry<String, Map<String, List<String>>> entry : topLevelValues.entrySet()) {
        final Map<String, List<String>> entryValue = entry.getValue();

        if (entryValue.containsKey(assignedKey)) {
          final List<String> assignedValues = entryValue.get(assignedKey);

          assignedValues.remove(value);

          if (assignedValues.isEmpty()) {
            entryValue.remove(assignedKey);
          }
        }

        // Checked for every entry, so entries that were already empty before the call are removed
        // too, not only those emptied here.
        if (entryValue.isEmpty()) {
          entryKeysToRemove.add(entry.getKey());
        }
      }

      for (final String key : entryKeysToRemove) {
        topLevelValues.remove(key);
      }

      if (topLevelValues.isEmpty()) {
        this.mappings.remove(topLevelKey);
      }
    }
  }

  private Map<String, Map<String, List<String>>> _asMapWithCaseInsensitiveKeys(final Map<String, Map<String, List<String>>> map) {
    // An existing case-insensitive TreeMap is returned as is, so callers then change the stored
    // map directly.
    if (map instanceof TreeMap && String.CASE_INSENSITIVE_ORDER.equals(((TreeMap<String, Map<String, List<String>>>) map).comparator())) {
      //already a map with case insensitive key set
      return map;
    }

    // The copy is shallow: entry maps and lists stay shared with the source map, so edits to them
    // are seen through both.
    final Map<String, Map<String, List<String>>> mapWithCaseInsensitiveKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    // Null yields an empty case-insensitive map.
    if (map != null && !map.isEmpty()) {
      mapWithCaseInsensitiveKeys.putAll(map);
    }

    return mapWithCaseInsensitiveKeys;
  }

}
