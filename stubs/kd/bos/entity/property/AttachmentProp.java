// Stand-in for the host platform: an attachment field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AttachmentProp implements IDataEntityProperty {
    private final String name;

    public AttachmentProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
