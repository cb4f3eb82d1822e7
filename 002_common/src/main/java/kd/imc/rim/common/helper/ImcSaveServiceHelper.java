/*
 * Thin wrappers over SaveServiceHelper that skip the platform call when given null or an empty
 * array or list. A single object or a list is turned into an array first, and save and update go
 * to the matching SaveServiceHelper methods.
 */
package kd.imc.rim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves and updates invoice-cloud entities through the platform save service; empty input is
 * skipped.
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    public static void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * toArray copies into a new array, so later changes to the list do not affect what is saved.
     */
    public static void save(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    public static void update(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }
}
