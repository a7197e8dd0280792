/*
 * Pairs an alias with a concrete index name. migrateIndex takes the old pair and returns a new one
 * with the same alias and a fresh name.
 */
package de.solnotor.bpc.core.opensearch.migration;

/**
 * A concrete index and the alias through which the program reaches it.
 */
public class IndexToMigrate {

    private final String alias;
    private final String name;

    public IndexToMigrate(String alias, String name) {
        this.alias = alias;
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The name of the concrete index.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return alias + " -> " + name;
    }
}
