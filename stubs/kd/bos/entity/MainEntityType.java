// Stand-in for the Kingdee Cosmic platform's main entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String extendName) {
        super(extendName);
    }
}
