// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.permission.api;

import java.util.List;

/** The orgs in which a user holds a permission item: all of them, or the listed ones. */
public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
