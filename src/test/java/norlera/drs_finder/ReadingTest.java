/*
 * Check how readings from the device become what Main draws: the middle column's frame, the texts,
 * and Main.length_value, which is 150 after +1.50. Every test starts connected, and each send
 * waits until the app has parsed and drawn what arrived.
 */
package norlera.drs_finder;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import norlera.drs_finder.stubs.ApexDevice;
import norlera.drs_finder.stubs.Phone;
import norlera.drs_finder.stubs.ScreenSurface;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: live readings, and the rules of rx and of the frame. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Phone phone;
	private ApexDevice apex;

	@Before
	public void connect() throws Exception {
		phone = new Phone();
		apex = new ApexDevice("APEX-L1 A", "00:11:22:33:44:0A");
		phone.connect(apex);
	}

	private void send(String line) throws Exception {
		apex.send(line);
		phone.settle(apex);
	}

	/**
	 * The reading is the failure message, and the texts must match, in order, those drawn on the
	 * canvas posted last.
	 */
	private void shows(String line, int frame, String... texts) throws Exception {
		send(line);
		assertEquals(line, frame, phone.frame());
		assertEquals(line, Arrays.asList(texts), ScreenSurface.texts());
	}

	@Test
	public void readingsBecomeTheFrameAndTexts() throws Exception {
		shows("+4.50 0.5", 1, "0.5 #FCD108", "0.0 #696969");
		shows("+1.50 0.5", 5, "0.5 #FCD108", "1.5 #FFFFFF");
		shows("+0.05 1.0", 21, "1.0 #FCD108", "APEX #FCD108");
		shows("-0.10 1.5", 22, "1.5 #FCD108", "OVER #FF0000");
	}

	@Test
	public void theFrameChangesAtEachBound() throws Exception {
		// Entry n must give frame n, from +4.01 for frame 1 down to -0.06 for frame 22, so each
		// change between neighbours marks a bound.
		String[] readings = {"+4.01", "+4.00", "+1.99", "+1.79", "+1.59", "+1.39", "+1.19", "+0.99", "+0.89", "+0.79", "+0.69",
				"+0.59", "+0.49", "+0.44", "+0.39", "+0.34", "+0.29", "+0.24", "+0.19", "+0.14", "-0.05", "-0.06"};
		for (int frame = 1; frame <= 22; frame++) {
			send(readings[frame - 1] + " 0.5");
			assertEquals(readings[frame - 1], frame, phone.frame());
		}
	}

	@Test
	public void framesThatBreakTheRulesAreIgnored() throws Exception {
		send("+1.50 0.5");
		String noStar = ApexDevice.frame("+1.25 0.5");
		String lowercase = ApexDevice.frame("+0.80 0.5");
		// A fixed checksum 00, a comma in place of the '*' at 18, and lowercase checksum digits:
		// after each, length_value stays 150 and the frame stays 5 from +1.50.
		for (String frame : new String[] {"$GD,AD,+1.25,,0.5,*00", noStar.substring(0, 18) + "," + noStar.substring(19),
				lowercase.substring(0, 19) + lowercase.substring(19).toLowerCase()}) {
			send(frame);
			assertEquals(frame, 150, Main.length_value);
			assertEquals(frame, 5, phone.frame());
		}
	}

	@Test
	public void framesSplitOverReadsOrByLineBreaksAreJoined() throws Exception {
		String frame = ApexDevice.frame("+1.25 0.5");
		// The first ten characters arrive alone and are taken before the rest, so rx must join
		// reads; the second frame has CR LF at 12, which joining drops, giving -52.
		apex.sendRaw(frame.substring(0, 10));
		phone.waitFor("the first part to be read", apex::taken);
		apex.sendRaw(frame.substring(10) + "\r\n");
		phone.settle(apex);
		assertEquals(125, Main.length_value);

		frame = ApexDevice.frame("-0.52 1.0");
		apex.sendRaw(frame.substring(0, 12) + "\r\n" + frame.substring(12) + "\r\n");
		phone.settle(apex);
		assertEquals(-52, Main.length_value);
	}
}
