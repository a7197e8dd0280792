package de.solnotor.bpc.api.identityManagement;

import java.util.List;

/**
 * An organisation with the organisations below it.
 */
public record DetailedOrganisation(String name, List<DetailedOrganisation> children) {
}
