/*
 * Holds a user with enriched organisation, role and right sets, and turns each enriched item into
 * its plain form by passing its name to the matching factory. getUserResponseDto bundles the user
 * and all three converted sets into a response, while each getter converts just one set. Results
 * are collected into sets, so enriched items whose names map to equal plain values end up as a
 * single element.
 */
package de.solnotor.bpc.core.resource.dtos;

import de.solnotor.bpc.api.auth.EnrichedOrganisation;
import de.solnotor.bpc.api.auth.EnrichedRight;
import de.solnotor.bpc.api.auth.EnrichedRole;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;

import java.util.Set;
import java.util.stream.Collectors;

public record UserInfo(User user,
                       Set<EnrichedOrganisation> enrichedOrganisations,
                       Set<EnrichedRole> enrichedRoles,
                       Set<EnrichedRight> enrichedRights) {

  /**
   * Performs the same three conversions as getOrganisations, getRoles and getRights, inline, then
   * pairs them with the unchanged user; nothing is cached, so each call converts again.
   */
  public UserResponseDto getUserResponseDto() {
    Set<Organisation> organisations = enrichedOrganisations.stream()
        .map(eo -> OrganisationFactory.getOrganisation(eo.name()))
        .collect(Collectors.toSet());
    Set<Role> roles = enrichedRoles.stream()
        .map(er -> RolesFactory.getRole(er.name()))
        .collect(Collectors.toSet());
    Set<Right> rights = enrichedRights.stream()
        .map(er -> RightFactory.getRight(er.name()))
        .collect(Collectors.toSet());
    return new UserResponseDto(user, organisations, roles, rights);
  }

  public Set<Role> getRoles() {
    return enrichedRoles.stream()
        .map(er -> RolesFactory.getRole(er.name()))
        .collect(Collectors.toSet());
  }

  public Set<Organisation> getOrganisations() {
    return enrichedOrganisations.stream()
        .map(eo -> OrganisationFactory.getOrganisation(eo.name()))
        .collect(Collectors.toSet());
  }

  public Set<Right> getRights() {
    return enrichedRights.stream()
        .map(er -> RightFactory.getRight(er.name()))
        .collect(Collectors.toSet());
  }
}
