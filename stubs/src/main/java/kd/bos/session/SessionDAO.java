// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.session;

import java.util.Map;

/** Attributes of one user session (kept in memory by SessionDAOFactory). */
public interface SessionDAO {

    /** The requested attributes that are set, by name. */
    Map<String, String> getAttributesAsMap(String[] keys);

    void setAttribute(String key, String value);
}
