// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity;

import standin.EntityStore;
import standin.Metadata;

/**
 * Entity metadata: read from the classpath resource metadata/&lt;entity&gt;.json when present
 * (see standin/README-metadata.txt); otherwise derived from the rows in the store.
 */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType declared = Metadata.declared(entity);
        return declared != null ? declared : EntityStore.deriveType(entity);
    }
}
