/*
 * Holds a list of settings that are handled as one group.
 */
package de.solnotor.bpc.api;

import java.util.List;

/**
 * A group of settings that are handled together, such as those of a deployment.
 */
public interface Settings {

    List<Setting> getSettings();
}
