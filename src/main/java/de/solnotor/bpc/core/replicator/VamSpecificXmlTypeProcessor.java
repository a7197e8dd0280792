/*
 * Holds no state: the constructor accepts the search service, the index and the name converter and
 * does nothing with them, so XML columns get no special handling here.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Created for jobs with a VAM organization id; the XML columns of such a source are stored as
 * text, as for any other source.
 */
public class VamSpecificXmlTypeProcessor {

    public VamSpecificXmlTypeProcessor(OpenSearchService oss, String index, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) {
    }
}
