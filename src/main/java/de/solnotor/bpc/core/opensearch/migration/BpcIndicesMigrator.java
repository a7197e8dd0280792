/*
 * Decides whether an OpenSearch index, known by its alias, needs a model migration, and performs
 * the migration one model version at a time. Four aliases are registered, each with the lowest
 * stored model version it can still migrate from and the version the code requires now. The static
 * version getters feed both that registry and the migration methods. Each public migrate method
 * locks the alias, resolves it to exactly one index and reads that index's stored model version.
 * It then rejects versions out of range and runs single-version steps in ascending order, handing
 * the index produced by one step to the next, and returns the name of the last index.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BpcIndicesMigrator {

    private static final Logger LOGGER = LogManager.getLogger(BpcIndicesMigrator.class);

    /**
     * Used both for the registry entry built in the constructor and as the default alias of the
     * no-argument migrateBpcStoreMonitorViewsIndex().
     */
    public static final String BPC_STORE_MONITOR_VIEWS_INDEX = "bpc-store-monitor-views";

    /**
     * Performs every OpenSearch access in this class: locks, existence checks, alias lookups and
     * model-version reads. It is also handed to each migration step.
     */
    private final OpenSearchService oss;

    /**
     * Registry of the four known aliases. It is filled once in the constructor and only read
     * afterwards, through getMigratableIndex by exact alias.
     */
    private final List<MigratableIndex> migratableIndices;

    /**
     * One registry entry: the alias, the lowest stored model version still accepted, and the
     * version the code currently requires.
     */
    private record MigratableIndex(String aliasOfIndex, int lowestSupportedModelVersion, int latestModelVersion) {}

    public BpcIndicesMigrator(OpenSearchService oss) {
        this.oss = oss;

        // The bounds come from the same static getters that the migrate methods use, so changing a
        // getter moves the registry and the migration checks together. The list order only sets
        // the search order of getMigratableIndex; the four aliases are distinct, so the order
        // never changes which entry matches.
        migratableIndices = ListUtil.listOf(
                new MigratableIndex(
                        "bpc-configuration",
                        getLowestSupportedModelVersionOfBpcConfigurationIndex(),
                        getCurrentModelVersionOfBpcConfigurationIndex()
                ),
                new MigratableIndex(
                        "bpc-notification",
                        getLowestSupportedModelVersionOfBpcNotificationIndex(),
                        getCurrentModelVersionOfBpcNotificationIndex()
                ),
                new MigratableIndex(
                        "bpc-auditlog",
                        getLowestSupportedModelVersionOfBpcAuditlogIndex(),
                        getCurrentModelVersionOfBpcAuditlogIndex()
                ),
                new MigratableIndex(
                        BPC_STORE_MONITOR_VIEWS_INDEX,
                        getLowestSupportedModelVersionOfBpcStoreMonitorViewsIndex(),
                        getCurrentModelVersionOfBpcStoreMonitorViewsIndex()
                )
        );
    }

    /**
     * True only when the set holds exactly one alias and that alias is registered. A null, empty
     * or multi-alias set gives false, and so does a single alias that matches no registry entry.
     */
    public boolean isMigratableIndex(Set<String> aliasesOfIndex) {
        return getMigratableIndex(aliasesOfIndex) != null;
    }

    /**
     * Compares the stored version only with the registry's latest version and does not look at the
     * lowest supported one. A configuration index stored at 5 therefore gives true, and the later
     * migrate call throws.
     */
    public boolean mustBeMigrated(Set<String> aliasesOfIndex) {
        MigratableIndex migratableIndex = getMigratableIndex(aliasesOfIndex);
        if (migratableIndex == null) {
            return false;
        }

        // The registry alias itself, not a resolved index name, is passed to the version lookup.
        int currentModelVersion = oss.getModelVersion(migratableIndex.aliasOfIndex());

        // Example for the configuration index with latest 36: stored 30 gives true, stored 36
        // gives false, and stored 37 also gives false.
        return currentModelVersion < migratableIndex.latestModelVersion();
    }

    /**
     * An index may carry several aliases; with zero, or with two or more, the index counts as
     * unregistered, so no choice among several aliases is ever made.
     */
    private MigratableIndex getMigratableIndex(Set<String> aliasesOfIndex) {
        if (aliasesOfIndex == null) {
            return null;
        }
        if (aliasesOfIndex.size() != 1) {
            return null;
        }

        // The size is exactly one here, so next() on a fresh iterator always has an element.
        return getMigratableIndex(aliasesOfIndex.iterator().next());
    }

    private MigratableIndex getMigratableIndex(String aliasOfIndex) {
        // A null or empty alias gives null before the registry is scanned.
        if (StringUtil.isNullOrEmpty(aliasOfIndex)) {
            return null;
        }

        // Linear scan with case-sensitive equals; the first matching entry is returned, and no
        // match gives null.
        for (MigratableIndex migratableIndex : migratableIndices) {
            if (aliasOfIndex.equals(migratableIndex.aliasOfIndex())) {
                return migratableIndex;
            }
        }

        return null;
    }

    public String migrateBpcConfigurationIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcConfigurationIndex");
        // Uses the registry alias 'bpc-configuration'; the overload below accepts any other alias
        // name and runs the same chain on it.
        return migrateBpcConfigurationIndex("bpc-configuration");
    }

    public static int getLowestSupportedModelVersionOfBpcConfigurationIndex() {
        // Stored versions below 6 are rejected by checkLowestSupportedModelVersion; 6 is also
        // where the step chain in migrateBpcConfigurationIndexLocked begins.
        return 6;
    }

    public static int getCurrentModelVersionOfBpcConfigurationIndex() {
        // The step chain in migrateBpcConfigurationIndexLocked ends with the 35To36 step, so this
        // value and the last step of that chain have to move together.
        return 36;
    }

    /**
     * @param aliasName Name of the OpenSearch alias for the index
     * @return The name of the index after migration. Or <code>null</code> if the index did not exist.
     * @throws IndexMigrationException
     * @throws OpenSearchRelatedException
     */
    public String migrateBpcConfigurationIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcConfigurationIndex aliasName={}", aliasName);
        // The boolean from acquireLock picks the path. On true, the locked migration runs and the
        // finally block releases the lock whether the migration returns or throws. On false,
        // nothing is migrated and an exception is raised, so only a call that acquired the lock
        // ever releases it.
        if (oss.acquireLock(aliasName)) {
            try {
                return migrateBpcConfigurationIndexLocked(aliasName);
            } finally {
                oss.releaseLock(aliasName);
            }
        } else {
            // The map carries the alias under the key that matches the ${alias} placeholder in the
            // message.
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    "Index migration not possible. " +
                            "Failed to acquire a lock for the OpenSearch alias: '${alias}'.",
                    MapUtil.mapOf(
                            "alias", aliasName
                    ));
        }
    }

    private String migrateBpcConfigurationIndexLocked(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcConfigurationIndexLocked aliasName={}", aliasName);
        // The target comes from the static getter, so the checks below and the registry agree on
        // it.
        int toModelVersion = getCurrentModelVersionOfBpcConfigurationIndex();
        // Existence is tested on the alias; when it is missing, the method ends with null before
        // any index name or version is read.
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }

        // Throws unless the alias resolves to exactly one index; the stored version is then read
        // from that concrete index, not from the alias.
        String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);
        int currentModelVersion = oss.getModelVersion(indexName);
        // This equality check comes before checkFutureModelVersion. Only versions below or above
        // the target reach that check, and a higher version, or one below the lowest supported
        // version, is rejected before any step runs.
        if (currentModelVersion == toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);
        // Example: stored 5 fails here with INDEX_MIGRATION_NOT_ALLOWED_VERSION, while stored 37
        // has already failed in the future-version check above.
        checkLowestSupportedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcConfigurationIndex());

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.",
                aliasName, currentModelVersion, toModelVersion);

        // Starts from the alias and its current index; each step returns the IndexToMigrate that
        // the next step reads from.
        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        // The blocks are separate ifs, not else-if: each one raises currentModelVersion so that
        // the following if matches, and the chain runs from the stored version up to 36. Example:
        // stored 33 runs 33To34, 34To35 and 35To36, three steps, while stored 6 runs all thirty.
        // The blocks must stay in ascending order; if 7 came before 6, a stored 6 would run 6To7
        // and then skip the 7To8 step.
        if (currentModelVersion == 6) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion6To7(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 7) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion7To8(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 8) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion8To9(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 9) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion9To10(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 10) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion10To11(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 11) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion11To12(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 12) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion12To13(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 13) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion13To14(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 14) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion14To15(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 15) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion15To16(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 16) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion16To17(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 17) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion17To18(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 18) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion18To19(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 19) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion19To20(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 20) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion20To21(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 21) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion21To22(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 22) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion22To23(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 23) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion23To24(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 24) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion24To25(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 25) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion25To26(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 26) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion26To27(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 27) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion27To28(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 28) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion28To29(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 29) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion29To30(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 30) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion30To31(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 31) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion31To32(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 32) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion32To33(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 33) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion33To34(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 34) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion34To35(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 35) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion35To36(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        // This is the name of the index produced by the last step that ran. Any stored version
        // from 6 to 35 runs at least one step, because 36 returned earlier and versions outside
        // the range were rejected.
        return nextIndexToMigrate.getName();
    }

    public String migrateBpcNotificationIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcNotificationIndex");
        // Uses the registry alias 'bpc-notification'; the overload below takes any alias.
        return migrateBpcNotificationIndex("bpc-notification");
    }

    public static int getLowestSupportedModelVersionOfBpcNotificationIndex() {
        return 0;
    }

    public static int getCurrentModelVersionOfBpcNotificationIndex() {
        // The chain in migrateBpcNotificationIndexLocked ends with the 3To4 step, matching this
        // target.
        return 4;
    }

    /**
     * @param aliasName Name of the OpenSearch alias for the index
     * @return The name of the index after migration. Or <code>null</code> if the index did not exist.
     * @throws IndexMigrationException
     * @throws OpenSearchRelatedException
     */
    public String migrateBpcNotificationIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcNotificationIndex aliasName={}", aliasName);
        // Same lock handling as the configuration overload: release in finally only after a
        // successful acquire, and an exception when the lock is not granted.
        if (oss.acquireLock(aliasName)) {
            try {
                return migrateBpcNotificationIndexLocked(aliasName);
            } finally {
                oss.releaseLock(aliasName);
            }
        } else {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    "Index migration not possible. " +
                            "Failed to acquire a lock for the OpenSearch alias: '${alias}'.",
                    MapUtil.mapOf(
                            "alias", aliasName
                    ));
        }
    }

    private String migrateBpcNotificationIndexLocked(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcNotificationIndexLocked aliasName={}", aliasName);
        // Same flow as the configuration migration, with target 4 and a three-step chain.
        int toModelVersion = getCurrentModelVersionOfBpcNotificationIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }

        String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);
        int currentModelVersion = oss.getModelVersion(indexName);
        if (currentModelVersion == toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);
        checkLowestSupportedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcNotificationIndex());

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.",
                aliasName, currentModelVersion, toModelVersion);

        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        // Example: stored 2 skips this block, then runs 2To3 and 3To4, and returns the index
        // produced by 3To4.
        if (currentModelVersion == 1) {
            nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion1To2(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 2) {
            nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion2To3(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }
        if (currentModelVersion == 3) {
            nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion3To4(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        // Name of the index produced by the last step that ran, or the resolved index name if no
        // block matched.
        return nextIndexToMigrate.getName();
    }

    public String migrateBpcAuditlogIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcAuditlogIndex");
        // Uses the registry alias 'bpc-auditlog'; the overload below takes any alias.
        return migrateBpcAuditlogIndex("bpc-auditlog");
    }

    public static int getLowestSupportedModelVersionOfBpcAuditlogIndex() {
        return 0;
    }

    public static int getCurrentModelVersionOfBpcAuditlogIndex() {
        // The only step in migrateBpcAuditlogIndexLocked is 1To2, which ends at this target.
        return 2;
    }

    /**
     * @param aliasName Name of the OpenSearch alias for the index
     * @return The name of the index after migration. Or <code>null</code> if the index did not exist.
     * @throws IndexMigrationException
     * @throws OpenSearchRelatedException
     */
    public String migrateBpcAuditlogIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcAuditlogIndex aliasName={}", aliasName);
        // Same lock handling as the configuration overload: the lock is released in finally after
        // a successful acquire.
        if (oss.acquireLock(aliasName)) {
            try {
                return migrateBpcAuditlogIndexLocked(aliasName);
            } finally {
                oss.releaseLock(aliasName);
            }
        } else {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    "Index migration not possible. " +
                            "Failed to acquire a lock for the OpenSearch alias: '${alias}'.",
                    MapUtil.mapOf(
                            "alias", aliasName
                    ));
        }
    }

    private String migrateBpcAuditlogIndexLocked(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcAuditlogIndexLocked aliasName={}", aliasName);
        // Same flow as the configuration migration, with target 2.
        int toModelVersion = getCurrentModelVersionOfBpcAuditlogIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }

        String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);
        int currentModelVersion = oss.getModelVersion(indexName);
        if (currentModelVersion == toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);
        checkLowestSupportedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcAuditlogIndex());

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.",
                aliasName, currentModelVersion, toModelVersion);

        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        // Single step: stored 1 becomes 2, and its result is the index returned below.
        if (currentModelVersion == 1) {
            nextIndexToMigrate = new BpcAuditlogIndexMigrationFromModelVersion1To2(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        return nextIndexToMigrate.getName();
    }

    public String migrateBpcStoreMonitorViewsIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcStoreMonitorViewsIndex");
        // Passes the shared constant, so the default alias and the registry entry cannot drift
        // apart.
        return migrateBpcStoreMonitorViewsIndex(BPC_STORE_MONITOR_VIEWS_INDEX);
    }

    public static int getLowestSupportedModelVersionOfBpcStoreMonitorViewsIndex() {
        return 0;
    }

    public static int getCurrentModelVersionOfBpcStoreMonitorViewsIndex() {
        // The only step in migrateBpcStoreMonitorViewsIndexLocked is 1To2, which ends at this
        // target.
        return 2;
    }

    /**
     * @param aliasName Name of the OpenSearch alias for the index
     * @return The name of the index after migration. Or <code>null</code> if the index did not exist.
     * @throws IndexMigrationException
     * @throws OpenSearchRelatedException
     */
    public String migrateBpcStoreMonitorViewsIndex(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcStoreMonitorViewsIndex aliasName={}", aliasName);
        // Same lock handling as the configuration overload: the lock is released in finally after
        // a successful acquire.
        if (oss.acquireLock(aliasName)) {
            try {
                return migrateBpcStoreMonitorViewsIndexLocked(aliasName);
            } finally {
                oss.releaseLock(aliasName);
            }
        } else {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    "Index migration not possible. " +
                            "Failed to acquire a lock for the OpenSearch alias: '${alias}'.",
                    MapUtil.mapOf(
                            "alias", aliasName
                    ));
        }
    }

    private String migrateBpcStoreMonitorViewsIndexLocked(String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcStoreMonitorViewsIndexLocked aliasName={}", aliasName);
        // Same flow as the configuration migration, with target 2.
        int toModelVersion = getCurrentModelVersionOfBpcStoreMonitorViewsIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }

        String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);
        int currentModelVersion = oss.getModelVersion(indexName);
        if (currentModelVersion == toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);
        checkLowestSupportedModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcStoreMonitorViewsIndex());

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.",
                aliasName, currentModelVersion, toModelVersion);

        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        // Single step: stored 1 becomes 2 through the class that renames the view keys inside each
        // document.
        if (currentModelVersion == 1) {
            nextIndexToMigrate = new BpcStoreMonitorViewsIndexMigrationFromModelVersion1To2(oss)
                    .migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        return nextIndexToMigrate.getName();
    }

    /**
     * Shared by all four migrations, so every one of them refuses to continue when the alias does
     * not point at exactly one index.
     */
    private String getTheOneAndOnlyIndexNameForAlias(String aliasName) throws OpenSearchRelatedException, IndexMigrationException {
        LOGGER.info("getIndexNameForAlias aliasName={}", aliasName);
        Set<String> indexNames = oss.getIndexNamesWithAlias(aliasName);
        // Any size other than one, including none, throws
        // INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES, so a migration never picks one index out of
        // several.
        if (indexNames.size() != 1) {
            // The set is turned into text by string concatenation, which puts its toString form
            // into the message data.
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES,
                    "Index migration failed. " +
                            "Please have a look why the index alias '${aliasName}' is assigned to multiple indices: ${indexNames}",
                    MapUtil.mapOf(
                            "aliasName", aliasName,
                            "indexNames", "" + indexNames

                    ));
        }
        // Exactly one name is present here, so this is the single index behind the alias.
        return indexNames.iterator().next();
    }

    /**
     * A stored version below the lowest supported one has no step in the chain, so this throws.
     */
    private void checkLowestSupportedModelVersion(String aliasName, int currentModelVersion, int lowestSupportedModelVersion) throws IndexMigrationException {
        // Example: a configuration index stored at 5 against lowest 6 throws, while 6 passes and
        // enters the chain at its first step.
        if (currentModelVersion < lowestSupportedModelVersion) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    "You are trying to use a '${indexName}' index which is from a BPC version that is no longer supported. " +
                            "This is not possible!",
                    MapUtil.mapOf(
                            "indexName", aliasName,
                            "indexModelVersion", currentModelVersion,
                            "lowestSupportedModelVersion", lowestSupportedModelVersion
                    ));
        }
    }

    private void checkFutureModelVersion(String aliasName, int currentModelVersion, int toModelVersion) throws IndexMigrationException {
        // Rejects a stored version above the target, for example 37 against 36 for the
        // configuration index. An equal version never reaches this check, because the callers
        // return earlier.
        if (currentModelVersion > toModelVersion) {
            // Uses the same error code as the lower-bound check, but the map reports the code's
            // target under bpcModelVersion instead of a lower bound.
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    "You are trying to use a '${indexName}' index which is from a newer BPC version. " +
                            "This is not possible!",
                    MapUtil.mapOf(
                            "indexName", aliasName,
                            "indexModelVersion", currentModelVersion,
                            "bpcModelVersion", toModelVersion
                    ));
        }
    }

}
