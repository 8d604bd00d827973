/*
 * Feeds ChatUtil, GSMUtil and GPRSChannel text laid out like chat -v logs, where "^M" is literally
 * a caret and M marking a CR. Each test checks the value picked out for a given AT command. SN and
 * csq build whole conversations. The tests look answers up by command, read signal quality and
 * registration from one conversation, check the errors for missing or unknown states, and check
 * the dBm scales.
 */
package de.seldelia.infoman.io.linux.comm.channel.gprs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

/**
 * Parsing of the modem's answers as chat -v logs them (ChatUtil, GSMUtil, GPRSChannel): the values the GPRS
 * channel takes from the conversation of its chat scripts.
 */
public class ModemResponseParsingTest {

    /** chat -v of /chat/sn.chat: leftover CR LF of the previous answer, echo, value, OK */
    private static final String SN = "abort on (ERROR)\n"
        + "send (AT^M)\nexpect (OK)\nAT^M^M\nOK -- got it\n\n"
        + "send (AT#SELINT?^M)\nexpect (OK)\n^M\nAT#SELINT?^M^M\n#SELINT: 2^M\n^M\nOK -- got it\n\n"
        + "send (AT+CGSN^M)\nexpect (OK)\n^M\nAT+CGSN^M^M\n356021012345678^M\n^M\nOK -- got it\n\n"
        + "send (AT+CGMR^M)\nexpect (OK)\n^M\nAT+CGMR^M^M\n07.02.504^M\n^M\nOK -- got it\n\n"
        + "send (AT+CGMM^M)\nexpect (OK)\n^M\nAT+CGMM^M^M\nGE864-GPS^M\n^M\nOK -- got it\n\n"
        + "send (^M)\n";

    /** chat -v of /ppp/checkCSQ.chat */
    private static String csq(String csq, String creg) {
        // Places the given CSQ and CREG answer lines into an otherwise fixed conversation, so
        // tests can vary just those two.
        return "timeout set to 5 seconds\nabort on (ERROR)\n"
            + "send (AT^M)\nexpect (OK)\nAT^M^M\nOK -- got it\n\n"
            + "send (AT+CSQ^M)\nexpect (OK)\n^M\nAT+CSQ^M^M\n" + csq + "^M\n^M\nOK -- got it\n\n"
            + "send (AT+CREG?^M)\nexpect (OK)\n^M\nAT+CREG?^M^M\n" + creg + "^M\n^M\nOK -- got it\n\n"
            + "send (^M)\n";
    }

    @Test
    public void modemIdentificationIsTakenFromEachAnswerWithoutItsCommandPrefix() {
        // parseResults maps each command, without its "^M", to its value line; the plain AT block
        // has only OK.
        Map results = ChatUtil.parseResults(SN);
        // "#SELINT: 2" yields "2", while "356021012345678" has no prefix and is taken as it
        // stands.
        assertEquals("2", results.get("AT#SELINT?"));
        assertEquals("356021012345678", results.get("AT+CGSN"));
        assertEquals("07.02.504", results.get("AT+CGMR"));
        assertEquals("GE864-GPS", results.get("AT+CGMM"));
    }

    @Test
    public void signalAndRegistrationAreReadFromTheirOwnAnswers() throws Exception {
        String conversation = csq("+CSQ: 17,3", "+CREG: 0,5");
        // Unlike parseResults, parseChatResult returns the whole answer line including the "+CSQ:
        // " prefix.
        assertEquals("+CSQ: 17,3", ChatUtil.parseChatResult("AT+CSQ", conversation));
        // The constructor argument is null because parsing uses only the conversation text; it
        // gives RSSI 17 and bit error rate 3.
        assertArrayEquals(new int[] {17, 3}, new GPRSChannel(null).parseCSQResponse(conversation));
        // "+CREG: 0,5" means roaming and "0,3" means denied; only the second number decides.
        assertEquals(GSMUtil.CREG_REGISTERED_ROAMING, GSMUtil.parseCREGReport(conversation));
        assertEquals(GSMUtil.CREG_REGISTRATION_DENIED, GSMUtil.parseCREGReport(csq("+CSQ: 20,0", "+CREG: 0,3")));
        // answer without bit error rate
        assertArrayEquals(new int[] {20, 0}, new GPRSChannel(null).parseCSQResponse(csq("+CSQ: 20", "+CREG: 0,1")));
    }

    @Test
    public void anAnswerWithACapitalMIsTakenWhole() {
        String conversation = "send (AT+CGMM^M)\nexpect (OK)\n^M\nAT+CGMM^M^M\nGM862-QUAD^M\n^M\nOK -- got it\n\n";
        // "GM862-QUAD" contains an M that must not be taken for part of a "^M" marker.
        assertEquals("GM862-QUAD", ChatUtil.parseChatResult("AT+CGMM", conversation));
    }

    @Test
    public void aMissingOrUnknownRegistrationIsAnError() {
        try {
            // An ERROR in place of a +CREG line gives IllegalArgumentException, while an unknown
            // state such as 7 gives IllegalStateException.
            GSMUtil.parseCREGReport(csq("+CSQ: 20,0", "ERROR"));
            fail("no +CREG answer");
        } catch (IllegalArgumentException expected) {
            // ok
        }
        try {
            GSMUtil.parseCREGReport(csq("+CSQ: 20,0", "+CREG: 0,7"));
            fail("unknown registration state");
        } catch (IllegalStateException expected) {
            // ok
        }
        // A command absent from the conversation gives null rather than an exception.
        assertNull(ChatUtil.parseChatResult("AT+COPS?", csq("+CSQ: 20,0", "+CREG: 0,1")));
    }

    @Test
    public void signalStrengthScales() {
        // The three points lie on -113 + 2 × rssi: 0 gives -113, 20 gives -73, 31 gives -51.
        assertEquals(-113, GSMUtil.rssi2dBm(0));
        assertEquals(-73, GSMUtil.rssi2dBm(20));
        assertEquals(-51, GSMUtil.rssi2dBm(31));
        assertEquals("99 = not known", 0, GSMUtil.rssi2dBm(99));
        // The reverse scale gives levels 0 to 5 for these dBm values, and 99 for the 0 that stands
        // for an unknown RSSI.
        assertEquals(0, GSMUtil.dBm2signalStrength(-113));
        assertEquals(3, GSMUtil.dBm2signalStrength(-73));
        assertEquals(5, GSMUtil.dBm2signalStrength(-51));
        assertEquals("unknown", 99, GSMUtil.dBm2signalStrength(0));
    }
}
