/*
 * Writes a three-line VM log to a temporary file, parses it with MikaLog.parse and checks the
 * results as UTC instants. The start, 11:14:07, comes from the first status line, and the stop,
 * 11:17:07, from the exit code line. Uptime and duration are therefore both 3 minutes, which is
 * 180000 ms.
 */
package de.seldelia.infoman;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The last VM log that the boot message reports (LastStart, Dur): start from the first status line, stop from
 * the exit code line.
 */
public class MikaLogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startStopAndDurationAreReadFromTheLog() throws Exception {
        File file = folder.newFile("mika.log");
        FileUtils.writeStringToFile(file,
                "[julievm] 3.1g UTC Tue Apr 1 11:14:07 2008 up 29 min, load average: 1175,03, 1404,13, 813,62\n"
                + "Infoman Application\n"
                + "Tue Apr 1 11:17:07 UTC 2008 exit code : 0\n");

        MikaLog log = MikaLog.parse(file);

        // The US locale and UTC zone make the expected instants the same on any machine.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.parse("2008-04-01 11:14:07"), log.getMikaStartTimeStamp());
        assertEquals(utc.parse("2008-04-01 11:17:07"), log.getMikaStopTimeStamp());
        assertEquals(180000, log.getUpTime());
        assertEquals(180000, log.getDuration().getTime());
    }
}
