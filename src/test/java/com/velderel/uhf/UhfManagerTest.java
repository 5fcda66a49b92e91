/*
 * Checks UhfManager against a module that UhfTestCase opens fresh before each test, mostly by
 * setting a value and reading it back, or by checking the code a refused value returns. The codes
 * these tests expect are 0 for success, -1 from a closed module, -2 from a powered-off one, -3 for
 * an out-of-range value and -8 for a length that does not fit its buffer. The last test swaps the
 * service for a proxy that throws RemoteException on every call, to check what each wrapper
 * returns when the binder call fails.
 */
package com.velderel.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.velderel.uhf.tech.CM1804;
import com.velderel.uhf.tech.ISO1800_6B;
import com.velderel.uhf.tech.ISO1800_6C;

import org.junit.Test;

import java.lang.reflect.Proxy;

public class UhfManagerTest extends UhfTestCase {
	@Test
	public void openCloseAndResetStartClean() {
		// The Q set here must not survive a close and reset: afterwards query gives back 4, the
		// starting value, not 7.
		assertEquals(0, manager.setQuery(7));
		manager.close();
		assertEquals("closed", manager.getStatusDescribe());
		// Closed but still powered, query answers -1; the -2 code belongs to the powered-off state
		// in the next test.
		assertEquals(-1, manager.query());
		// reset reopens the module as well as restoring defaults, so query works with no open()
		// before it.
		manager.reset();
		assertEquals("open and ready", manager.getStatusDescribe());
		assertEquals(4, manager.query());
	}

	@Test
	public void enableFalsePowersOffUntilEnabledAndOpened() {
		// enable(false) goes further than close: open() fails and setters return -2 until
		// enable(true), which leaves the module closed rather than open.
		manager.enable(false);
		assertEquals("powered off", manager.getStatusDescribe());
		assertFalse(manager.open());
		assertEquals(-2, manager.setQuery(5));
		manager.enable(true);
		assertEquals("closed", manager.getStatusDescribe());
		assertTrue(manager.open());
		assertEquals(0, manager.setQuery(5));
	}

	@Test
	public void statusComesBackWithoutTheWait() {
		// getStatus must answer within 2 s of wall time, and its 1 goes with the text "open and
		// ready".
		long start = System.nanoTime();
		assertEquals(1, manager.getStatus());
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertEquals("open and ready", manager.getStatusDescribe());
	}

	@Test
	public void setQuerySetsTheQ() {
		assertEquals(0, manager.setQuery(9));
		assertEquals(9, manager.query());
	}

	@Test
	public void frequencyChannelAndHopping() {
		// Channel 19 is accepted under the starting frequency, while 20 is refused there
		// (last-but-one test). setFrequency(2) then reads back channel 0, and 51 becomes valid, so
		// the channel range depends on the frequency.
		assertEquals(0, manager.setChannel((byte) 19));
		assertEquals(0, manager.setFrequency((byte) 2));
		assertEquals(0, manager.getChannel());
		assertEquals(0, manager.setChannel((byte) 51));
		assertEquals(51, manager.getChannel());
		assertEquals(0, manager.setAutoFrequencyHopping((byte) 1));
	}

	@Test
	public void transmissionPower() {
		assertEquals(0, manager.setTransmissionPower(20));
		assertEquals(20, manager.getTransmissionPower());
	}

	@Test
	public void continuousCarrierShowsOnItsChannel() {
		// With the carrier on channel 3, that channel's level is expected at 26 - 40 = -14, while
		// channel 2 stays at -90. scanJammer returns 20, so 64 bytes leave room.
		byte[] levels = new byte[64];
		assertEquals(0, manager.setChannel((byte) 3));
		assertEquals(0, manager.setContinuousCarrier((byte) 1));
		assertEquals(20, manager.scanJammer(levels));
		assertEquals(26 - 40, levels[3]);
		assertEquals(-90, levels[2]);
	}

	@Test
	public void demodulatorParameters() {
		byte[] out = new byte[4];
		// The third argument comes back as two big-endian bytes after the first two: 0x1B0 gives
		// 0x01, 0xB0, so out reads 3, 6, 1, 0xB0.
		assertEquals(0, manager.setParameter((byte) 3, (byte) 6, 0x1B0));
		assertEquals(0, manager.getParameter(out));
		assertArrayEquals(new byte[] { 3, 6, 1, (byte) 0xB0 }, out);
	}

	@Test
	public void scanJammerAndRssi() {
		byte[] out = new byte[64];
		// The last of the 20 scanned channels sits at -90. testRssi returns 3 and puts 26 - 70 =
		// -44 in out[0].
		assertEquals(20, manager.scanJammer(out));
		assertEquals(-90, out[19]);
		assertEquals(3, manager.testRssi(out));
		assertEquals(26 - 70, out[0]);
	}

	@Test
	public void ioPorts() {
		byte[] out = new byte[1];
		// The same call is refused with -3 before a call whose first argument is 0 and accepted
		// after it, so their order matters. The final call, with first argument 2, writes 1 into
		// out[0].
		assertEquals(-3, manager.setIOParameter((byte) 1, (byte) 2, (byte) 1, out));
		assertEquals(0, manager.setIOParameter((byte) 0, (byte) 2, (byte) 1, out));
		assertEquals(0, manager.setIOParameter((byte) 1, (byte) 2, (byte) 1, out));
		assertEquals(0, manager.setIOParameter((byte) 2, (byte) 2, (byte) 0, out));
		assertEquals(1, out[0]);
	}

	@Test
	public void versionAndModuleInformation() {
		// The version is matched exactly, and the ISO1800_6C wrapper must report the same text as
		// the manager.
		assertEquals("OLC_UHF stand-in 1.0", manager.getVersion());
		assertEquals(manager.getVersion(), manager.getISO1800_6C().getVersion());
		assertEquals("stand-in module", manager.getModuleInformation((byte) 0));
		assertFalse(manager.getModuleInformation((byte) 1).isEmpty());
	}

	@Test
	public void upgradeLoadsTheFirmware() {
		// The image starts with text ended by a NUL byte. A length one past the array gives -8,
		// and after a good upgrade getModuleInformation(1) returns the text before the NUL.
		byte[] image = "2.5.1\0firmware".getBytes();
		assertEquals(-8, manager.upgrade(image, image.length + 1));
		assertEquals(0, manager.upgrade(image, image.length));
		assertEquals("2.5.1", manager.getModuleInformation((byte) 1));
	}

	@Test
	public void screenOffPowersDownAndScreenOnUp() {
		// Broadcasts reach their receiver only when the main looper runs, so idle() must come
		// before each status check. Screen-on brings the module back only as far as closed.
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("powered off", manager.getStatusDescribe());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("closed", manager.getStatusDescribe());
	}

	@Test
	public void refusedValuesComeBackAsTheirCodeAndLeaveTheState() {
		// Each refused setter returns -3 and keeps the old value: Q stays 4, channel 0 and power
		// 26. For comparison, Q 9 and power 20 are accepted in the tests above.
		assertEquals(-3, manager.setQuery(16));
		assertEquals(4, manager.query());
		assertEquals(-3, manager.setFrequency((byte) 5));
		assertEquals(-3, manager.setChannel((byte) 20));
		assertEquals(0, manager.getChannel());
		assertEquals(-3, manager.setTransmissionPower(31));
		assertEquals(26, manager.getTransmissionPower());
		assertEquals(-3, manager.setIOParameter((byte) 0, (byte) 5, (byte) 1, new byte[1]));
		assertEquals("parameter out of range", manager.getISO1800_6C().getErrorDescription(-3));
	}

	@Test
	public void remoteFailuresGiveTheFallbacks() {
		// Every method of this proxy throws RemoteException, so each wrapper call below ends on
		// its failure return.
		IUhfAdapter failing = (IUhfAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IUhfAdapter.class }, (proxy, method, args) -> {
					throw new RemoteException();
				});
		UhfManager broken = new UhfManager(context, failing);
		// Fallbacks differ by return type: false for boolean, -1 for int, null from
		// getStatusDescribe but "" from both getVersion calls, and "unknow" from
		// getErrorDescription.
		assertFalse(broken.open());
		assertEquals(-1, broken.getStatus());
		assertNull(broken.getStatusDescribe());
		assertEquals("", broken.getVersion());
		ISO1800_6C tags = broken.getISO1800_6C();
		assertEquals("unknow", tags.getErrorDescription(-3));
		assertEquals("", tags.getVersion());
		assertEquals(-1, tags.kill(NO_PASSWORD, 0, null));
		ISO1800_6B tags6B = broken.getISO1800_6B();
		assertEquals(-1, tags6B.read(null, 0, 0, null, 0, 0));
		CM1804 board = broken.getCM1804();
		assertFalse(board.setDataEscalationInterval(10));
		assertEquals(-1, board.getAlarm());
		assertEquals(-1, board.readDriver(null, 0, 0));
	}
}
