// Stand-in for the Kingdee Cosmic platform's entity metadata cache: a type per entity number.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
