package de.seldelia.infoman.io.linux.exec;

import org.junit.Test;

/**
 * Commands run by ExecService and waited for.
 */
public class ExecServiceTest {

    /** more output on stdout and stderr than a pipe holds: the command still ends and the call returns */
    @Test(timeout = 20000)
    public void blockingCommandWithMuchOutputEnds() throws Exception {
        // One million bytes go to each of stdout and stderr; a call that does not drain both shows
        // as the 20 s timeout failing.
        new ExecService().executeBlocking(new String[] {"sh", "-c",
                "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2"});
    }
}
