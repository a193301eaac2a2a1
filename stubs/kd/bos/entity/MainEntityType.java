// Stand-in for the host platform: an entity's metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {
    private final DataEntityPropertyCollection properties;

    MainEntityType(DataEntityPropertyCollection properties) {
        this.properties = properties;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
