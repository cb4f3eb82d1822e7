package kd.imc.rim.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Localized display name of an enum constant: keeps the default text, its resource id and the
 * resource project, and resolves the text in the current language on each call.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * Resolved on every call and never cached, so the text follows the language of the current
     * request.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
