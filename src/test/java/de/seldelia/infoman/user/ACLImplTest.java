/*
 * Checks ACLImpl from three sides: the user lines it parses and saves, who may log in given the
 * allowed and denied lists and the authorization switch, and per-user permissions. The parsing
 * test saves to a temporary file, reads that file back through ACLUtil into a second ACLImpl, and
 * compares the two user maps.
 */
package de.seldelia.infoman.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import de.seldelia.infoman.handler.wwt.ACLUtil;

/**
 * The access list: its lines ({@code id} or {@code id {p1,p2}}), who may log in, and permissions.
 */
public class ACLImplTest {

    /**
     * A set, so line order does not matter and duplicate lines collapse.
     */
    private static Set lines(String[] l) {
        return new HashSet(Arrays.asList(l));
    }

    @Test
    public void linesGiveUsersWithPermissionsAndTheSavedListReadsBack() throws Exception {
        ACLImpl acl = new ACLImpl();
        File file = File.createTempFile("infomanACL", "");
        acl.setAclFilePath(file.getPath());
        // Of the four lines, the blank one yields no user, and "{}" yields a user with an empty
        // permission set.
        acl.updateACL(lines(new String[] { "1234567", "7654321 {forklift, reach}", "  ", "5555555 {}" }), true);

        assertEquals(new HashSet(Arrays.asList(new String[] { "1234567", "7654321", "5555555" })),
                acl.getUsers(true).keySet());
        InfomanUserImpl u = (InfomanUserImpl) acl.getUsers(true).get("7654321");
        assertEquals(new HashSet(Arrays.asList(new String[] { "forklift", "reach" })), u.getPermissions());
        assertTrue(((InfomanUserImpl) acl.getUsers(true).get("1234567")).getPermissions().isEmpty());

        // saved to the file and read back as the same users
        ACLImpl again = new ACLImpl();
        again.updateACL(ACLUtil.getACLSet(new FileInputStream(file)), true, false);
        // Equal maps show that the saved file reproduces the same ids and permissions.
        assertEquals(acl.getUsers(true), again.getUsers(true));
        file.delete();
    }

    @Test
    public void accessByAllowedAndDeniedLists() {
        ACLImpl acl = new ACLImpl();
        InfomanUserImpl anna = new InfomanUserImpl("1111");
        InfomanUserImpl bert = new InfomanUserImpl("2222");

        // nothing listed: nobody
        assertFalse(acl.hasAccess(anna));
        // only allowed users
        acl.addUser(anna, true);
        assertTrue(acl.hasAccess(anna));
        assertFalse(acl.hasAccess(bert));
        // denied wins over allowed
        acl.addUser(anna, false);
        assertFalse(acl.hasAccess(anna));
        // only a denied list: everybody else
        acl.removeUser(anna, true);
        assertTrue(acl.hasAccess(bert));
        assertFalse(acl.hasAccess(anna));
        // authorization off: everybody
        acl.setAuthorization(false);
        assertTrue(acl.hasAccess(anna));
    }

    @Test
    public void permissionNeedsAccessAndAnAllowedEntryWithIt() {
        ACLImpl acl = new ACLImpl();
        // 1234567 is listed without braces, so it has access but no permission.
        acl.updateACL(lines(new String[] { "7654321 {forklift, reach}", "1234567" }), true, false);

        // A permission needs both access and that exact name in the user's allowed entry. An
        // unlisted user or an unlisted permission fails.
        assertTrue(acl.hasAccess(new InfomanUserImpl("7654321"), "reach"));
        assertFalse(acl.hasAccess(new InfomanUserImpl("7654321"), "crane"));
        assertFalse(acl.hasAccess(new InfomanUserImpl("1234567"), "forklift"));
        assertFalse(acl.hasAccess(new InfomanUserImpl("9999999"), "forklift"));
        // a denied user keeps no permission
        acl.addUser(new InfomanUserImpl("7654321"), false);
        assertFalse(acl.hasAccess(new InfomanUserImpl("7654321"), "reach"));
    }
}
