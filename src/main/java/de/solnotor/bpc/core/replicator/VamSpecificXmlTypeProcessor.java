package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Created for jobs with a VAM organization id; the XML columns of such a source are stored as
 * text, as for any other source.
 */
public class VamSpecificXmlTypeProcessor {

    private final OpenSearchService oss;
    private final String index;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    public VamSpecificXmlTypeProcessor(OpenSearchService oss, String index, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) {
        this.oss = oss;
        this.index = index;
        this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
    }
}
