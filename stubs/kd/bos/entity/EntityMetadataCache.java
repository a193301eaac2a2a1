// Stand-in for the host platform's metadata: an entity's properties are the fields of its rows in the
// data file; those listed under "attachmentfields" are attachment fields. An unknown entity throws.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AttachmentProp;
import standin.DataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        List<Object> attachmentFields = DataStore.section("attachmentfields").getJSONArray(entityName);
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String name : DataStore.propertyNames(entityName)) {
            properties.add(attachmentFields != null && attachmentFields.contains(name) ? new AttachmentProp(name) : () -> name);
        }
        return new MainEntityType(properties);
    }
}
