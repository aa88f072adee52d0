/*
 * Checks the h:mm:ss text of the time counters. For example, 3_725_500 ms is 1 h 2 min 5.5 s and
 * shows as 1:02:05, a negative time shows 0:00:00, and a stopped counter still shows the same text
 * after more than a second. A counter whose update step is -1 must throw IllegalArgumentException
 * from tick().
 */
package net.velvator.iasoft.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TimeCounterTest {

	@Test
	public void formatsHoursMinutesSeconds() throws Exception {
		assertEquals("0:00:00", new TimeElapsed().toString());
		assertEquals("1:02:05", new TimeRemaining(3_725_500).toString());
		assertEquals("0:00:00", new TimeRemaining(-5_000).toString());

		TimeRemaining stopped = new TimeRemaining(5_500);
		String shown = stopped.toString();
		stopped.stop();
		Thread.sleep(1_100);
		assertEquals(shown, stopped.toString());
	}

	@Test
	public void refusesNegativeDifference() {
		TimeCounter counter = new TimeCounter() {
			@Override
			protected void update() {
				update(-1);
			}
		};
		assertThrows(IllegalArgumentException.class, counter::tick);
	}
}
