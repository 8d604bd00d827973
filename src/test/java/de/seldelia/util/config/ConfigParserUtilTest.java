package de.seldelia.util.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The configuration parsing that the start rests on: inline options, indexed
 * lists and unit id aliases.
 */
public class ConfigParserUtilTest {

    @Test
    public void inlineOptionsAreSplitAtWhitespaceAndFirstEquals() {
        Properties p = ConfigParserUtil.parseConfig("interval=60 url=http://host/a?b=c");
        assertEquals("60", p.getProperty("interval"));
        assertEquals("http://host/a?b=c", p.getProperty("url"));
    }

    @Test
    public void indexedListStartsWithPlainKeyAndStopsAtFirstGapAfterIndexOne() {
        Properties p = new Properties();
        p.setProperty("list", "a");
        p.setProperty("list.1", "c ");
        p.setProperty("list.3", "lost");
        assertArrayEquals(new String[] {"a", "c"}, ConfigParserUtil.getStringArray(p, "list"));
    }

    @Test
    public void indexedPropertiesFromTenOnStayOutOfIndexOne() {
        Properties p = new Properties();
        for (int i = 0; i <= 10; i++) {
            p.setProperty("scl.concern." + i + ".id", Integer.toString(i));
        }
        Properties[] concerns = ConfigParserUtil.getPropertiesArray(p, "scl.concern");
        assertEquals(11, concerns.length);
        assertEquals(1, concerns[1].size());
        assertEquals("1", concerns[1].getProperty("id"));
        assertEquals("10", concerns[10].getProperty("id"));
    }

    @Test
    public void unitIdAliasFallsBackToFirstUnitWhenMissingOrInvalid() {
        Properties p = new Properties();
        p.setProperty("wwt.unitIds", "main second");
        p.setProperty("wwt.unitId.main", "4711");
        p.setProperty("wwt.unitId.second", "4712");
        p.setProperty("wwt.unitId.broken", "x");
        assertEquals(4712, ConfigParserUtil.getUnitId(p, "wwt.unitId.second"));
        assertEquals(4711, ConfigParserUtil.getUnitId(p, "wwt.unitId.unknown"));
        assertEquals(4711, ConfigParserUtil.getUnitId(p, "wwt.unitId.broken"));
    }

    @Test
    public void booleansAreTrimmedAndNullIsFalse() {
        assertTrue(ConfigParserUtil.parseBoolean(" TRUE "));
        assertFalse(ConfigParserUtil.parseBoolean(null));
    }
}
