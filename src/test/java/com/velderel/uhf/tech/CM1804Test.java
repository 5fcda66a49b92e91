/*
 * Tests the CM1804 wrapper from UhfManager. A loop started by startReceive reports frames to
 * doDataReceive and alarm changes to doError, and repeats each as a broadcast. Other tests cover
 * the echo transfers, the serial port, package install and reboot. listen must be called before
 * startReceive so no broadcast is missed, and the After step stops the loop after every test.
 */
package com.velderel.uhf.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velderel.uhf.UhfTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CM1804Test extends UhfTestCase {
	private CM1804 board;
	private final List<String> frames = new CopyOnWriteArrayList<>();
	private final List<Long> times = new CopyOnWriteArrayList<>();
	private final List<Integer> alarms = new CopyOnWriteArrayList<>();
	/**
	 * Each frame is stored with its nanoTime, so dataEscalationInterval can measure the gap
	 * between frames.
	 */
	private final IUhf1804Callback receiver = new IUhf1804Callback.Stub() {
		@Override
		public void doDataReceive(String weight) {
			frames.add(weight);
			times.add(System.nanoTime());
		}

		@Override
		public void doError(int nAlarm) {
			alarms.add(nAlarm);
		}
	};

	@Before
	public void wrap() {
		board = manager.getCM1804();
	}

	@After
	public void stop() {
		board.stopRecevice();
	}

	@Test
	public void framesReachTheCallbackAndTheBroadcast() throws Exception {
		listen("com.cm1804.sendBroadcastData");
		board.startReceive(receiver);
		waitFor(() -> broadcasts.size() == 2);
		// the field's "W:1.0kg" is too short for the loop's check, and is dropped
		assertEquals(List.of("W:0012.50kg T:25.1C", "W:0013.75kg T:25.3C"), frames);
		// The second broadcast carries the second frame in its Weight extra.
		assertEquals("W:0013.75kg T:25.3C", broadcasts.get(1).getStringExtra("Weight"));
	}

	@Test
	public void alarmChangesReachDoErrorAndTheBroadcastOnce() throws Exception {
		listen("com.cm1804.sendBroadcastAlarm");
		// alarm(2, true) and alarmHighTemperature(true) give 0x104 at once. Clearing alarm 2
		// leaves 0x100. doError should fire once per change, and the 200 ms sleep checks that no
		// repeat of an unchanged value arrives.
		board.alarm(2, true);
		board.alarmHighTemperature(true);
		assertEquals(0x104, board.getAlarm());
		board.startReceive(receiver);
		waitFor(() -> broadcasts.size() == 1);
		assertEquals(0x104, broadcasts.get(0).getIntExtra("ALARM", 0));
		board.alarm(2, false);
		waitFor(() -> alarms.size() == 2);
		Thread.sleep(200);
		assertEquals(List.of(0x104, 0x100), alarms);
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		// The heartbeat is sent before the loop starts, and its answer must be the first of three
		// frames, ahead of the two weight frames.
		board.sendHeartbeat();
		board.startReceive(receiver);
		waitFor(() -> frames.size() == 3);
		assertEquals("HEARTBEAT ACK", frames.get(0));
	}

	@Test
	public void dataEscalationInterval() throws Exception {
		// -1 is refused. With 300 accepted, the two frames must arrive at least 500 ms apart.
		assertFalse(board.setDataEscalationInterval(-1));
		assertTrue(board.setDataEscalationInterval(300));
		board.startReceive(receiver);
		waitFor(() -> frames.size() == 2);
		assertTrue(times.get(1) - times.get(0) >= 500_000_000L);
	}

	@Test
	public void transferAndUhfTransferEcho() {
		// transfer echoes all 4 bytes. uhfTransfer echoes in[2..4) into out from 0 and returns 2,
		// but returns -1 once the manager is closed.
		byte[] in = hex("55AA0102"), out = new byte[4];
		assertEquals(4, board.transfer(in, 0, 4, out, 0, 4));
		assertEquals("55AA0102", hex(out, 0, 4));
		assertEquals(2, board.uhfTransfer(in, 2, 2, out, 0, 4));
		assertEquals("0102", hex(out, 0, 2));
		manager.close();
		assertEquals(-1, board.uhfTransfer(in, 0, 4, out, 0, 4));
	}

	@Test
	public void serialPort() {
		// Written bytes can be read back from the port: reading 2 of the 3 takes "31 32", and
		// ClearCache drops the rest, so the next read returns 0.
		byte[] out = new byte[4];
		board.setBaud(9600);
		assertEquals(3, board.writePort(hex("313233"), 3));
		assertEquals(2, board.readPort(out, 2));
		assertEquals("3132", hex(out, 0, 2));
		board.ClearCache();
		assertEquals(0, board.readPort(out, 4));
	}

	@Test
	public void installBackgroundCommitsTheApk() throws Exception {
		// The file holds only four bytes, and the test only waits for a broadcast on the action,
		// with no check of its extras.
		File apk = File.createTempFile("app", ".apk");
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
		listen("com.cm1804.installBackground");
		board.installBackground(apk.getPath());
		// the committed session's status receiver hears of its success
		waitFor(() -> !broadcasts.isEmpty());
	}

	@Test
	public void rebootModeBroadcastsTheReboot() throws Exception {
		// rebootMode is expected to send ACTION_REBOOT with the int extra nowait set to 1.
		listen(Intent.ACTION_REBOOT);
		board.rebootMode();
		waitFor(() -> !broadcasts.isEmpty());
		assertEquals(1, broadcasts.get(0).getIntExtra("nowait", 0));
	}
}
