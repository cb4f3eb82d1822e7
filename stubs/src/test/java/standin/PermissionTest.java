// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PermissionTest {

    @AfterEach
    void reset() {
        EntityStore.reset();
    }

    @Test
    void grantRowsDecidePermission() throws Exception {
        Path file = Files.createTempFile("perm", ".json");
        Files.write(file, ("{\"perm_userpermission\":["
                + "{\"id\":1,\"user\":7,\"org\":100,\"app\":\"rim\",\"entity\":\"rim_invoice\",\"permitem\":\"P\"},"
                + "{\"id\":2,\"user\":7,\"org\":0,\"app\":\"rim\",\"entity\":\"rim_fpzs\",\"permitem\":\"Q\"},"
                + "{\"id\":3,\"user\":7,\"org\":200,\"app\":\"rim\",\"entity\":\"rim_down\",\"permitem\":\"R\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            EntityStore.load(file);
        } finally {
            Files.deleteIfExists(file);
        }
        assertEquals(1, PermissionServiceHelper.checkPermission(7L, 100L, "rim", "rim_invoice", "P"));
        assertEquals(0, PermissionServiceHelper.checkPermission(7L, 101L, "rim", "rim_invoice", "P"));
        assertEquals(0, PermissionServiceHelper.checkPermission(8L, 100L, "rim", "rim_invoice", "P"));
        assertEquals(0, PermissionServiceHelper.checkPermission(7L, 100L, "rim", "rim_invoice", "other"));
        assertEquals(1, PermissionServiceHelper.checkPermission(7L, 555L, "rim", "rim_fpzs", "Q"));
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(7L, "rim", "rim_down", "R");
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(Arrays.asList(200L), orgs.getHasPermOrgs());
        assertTrue(PermissionServiceHelper.getAllPermOrgs(7L, "rim", "rim_fpzs", "Q").hasAllOrgPerm());
    }
}
