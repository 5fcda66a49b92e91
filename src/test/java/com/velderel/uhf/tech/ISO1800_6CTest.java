/*
 * Tests ISO1800_6C against the three tags in EPCS: inventories, TID reads, memory reads and
 * writes, select, lock, kill, error texts and raw driver I/O. Commands address a tag by its PC and
 * EPC bytes, their length and a bank number. Changes written to a tag hold across inventories
 * within a test, and a killed tag comes back only on the next open.
 */
package com.velderel.uhf.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velderel.uhf.UhfTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ISO1800_6CTest extends UhfTestCase {
	private static final byte[] TAG1 = hex(EPCS.get(0));
	private static final byte[] ACCESS = hex("11223344");
	private ISO1800_6C tags;

	@Before
	public void wrap() {
		tags = manager.getISO1800_6C();
	}

	/**
	 * Reads words from bank starting at word start into 2 * words bytes, asserts code 0 and
	 * returns the bytes as upper-case hex.
	 */
	private String read(byte[] password, byte[] tag, int bank, int start, int words) {
		byte[] out = new byte[2 * words];
		assertEquals(0, tags.read(password, tag.length, tag, (byte) bank, start, words, out, 0, out.length));
		return hex(out, 0, out.length);
	}

	@Test
	public void inventoryReportsTheField() throws Exception {
		assertEquals(EPCS, inventory());
	}

	@Test
	public void multiInventoryRunsItsRoundsUntilStopped() throws Exception {
		// With 3 rounds there is a single report: the three EPCs, repeated three times. With a
		// million rounds, stopMultiInventory returns 0 and the report holds fewer entries than a
		// full run would, so the rounds stopped early.
		tags.multiInventory(callback, 3);
		waitFor(() -> !results.isEmpty());
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			expected.addAll(EPCS);
		}
		assertEquals(expected, results.get(0));
		results.clear();
		tags.multiInventory(callback, 1_000_000);
		assertEquals(0, tags.stopMultiInventory());
		waitFor(() -> !results.isEmpty());
		assertTrue(results.get(0).size() < 3_000_000);
	}

	@Test
	public void readTIDReportsTIDAndEPC() throws Exception {
		// Each entry is the tag's 6-word TID (24 hex digits) followed by its PC and EPC, in the
		// field's order.
		tags.readTID(callback, 6);
		waitFor(() -> !results.isEmpty());
		assertEquals(List.of("E2801105200074A50A1C0001" + EPCS.get(0), "E2801105200074A50A1C0002" + EPCS.get(1),
				"E2003412013AF400071C3C1B" + EPCS.get(2)), results.get(0));
	}

	@Test
	public void readTagMemory() {
		assertEquals("E2801105", read(NO_PASSWORD, TAG1, 2, 0, 2));
		assertEquals("0102030405060708", read(NO_PASSWORD, TAG1, 3, 0, 4));
		// A 4-word read from word 0 of bank 3 succeeds, but 2 words from word 3 give -5, so this
		// tag's bank 3 holds 4 words.
		assertEquals(-5, tags.read(NO_PASSWORD, TAG1.length, TAG1, (byte) 3, 3, 2, new byte[4], 0, 4));
	}

	@Test
	public void writeChangesTheTag() throws Exception {
		// Word 7 of bank 1 is the last EPC word, so 0042 replaces 0001, and the tag must be
		// addressed by its new EPC afterwards. writeEx takes the 2 bytes at offset 2, ABCD, into
		// word 1 of bank 3. After select on tag 2's TID, writeNoSelect with no tag changes tag 2
		// only, and the next inventory sees just that tag.
		assertEquals(0, tags.write(NO_PASSWORD, TAG1.length, TAG1, (byte) 1, 7, 1, hex("0042")));
		assertEquals("3000300833B2DDD9014000000042", inventory().get(0));
		byte[] tag = hex("3000300833B2DDD9014000000042");
		assertEquals(0, tags.writeEx(NO_PASSWORD, tag.length, tag, (byte) 3, 1, 1, hex("0909ABCD"), 2, 2));
		assertEquals("0102ABCD", read(NO_PASSWORD, tag, 3, 0, 2));
		assertEquals(0, tags.select((byte) 2, 0, (byte) 96, (byte) 0, hex("E2801105200074A50A1C0002")));
		assertEquals(0, tags.writeNoSelect(NO_PASSWORD, 0, null, (byte) 1, 7, 1, hex("0099"), 0, 2));
		assertEquals(List.of("3000300833B2DDD9014000000099"), inventory());
	}

	@Test
	public void selectPicksTheTagsThatCommandsReach() throws Exception {
		// The mask is tag 3's EPC without its first 4 hex digits, starting at bit 0x20 of bank 1,
		// and inventory then sees only that tag. After setSelect(2), inventory sees all three tags
		// again, yet a read of tag 1 gives -4. setSelect(1) lets reads through, and 3 is out of
		// range.
		assertEquals(0, tags.select((byte) 1, 0x20, (byte) 96, (byte) 0, hex(EPCS.get(2).substring(4))));
		assertEquals(List.of(EPCS.get(2)), inventory());
		assertEquals(0, tags.setSelect((byte) 2));
		assertEquals(EPCS, inventory());
		assertEquals(-4, tags.read(NO_PASSWORD, TAG1.length, TAG1, (byte) 2, 0, 1, new byte[2], 0, 2));
		assertEquals(0, tags.setSelect((byte) 1));
		assertEquals("E280", read(NO_PASSWORD, TAG1, 2, 0, 1));
		assertEquals(-3, tags.setSelect((byte) 3));
	}

	@Test
	public void lockNeedsTheAccessPassword() {
		// Writes ACCESS to bank 0 words 2 and 3. Once the tag is locked with payload 0xC02, writes
		// to bank 3 need ACCESS, and NO_PASSWORD gives -6.
		assertEquals(0, tags.write(NO_PASSWORD, TAG1.length, TAG1, (byte) 0, 2, 2, ACCESS));
		int payload = tags.getLockPayLoad((byte) 4, (byte) 2);
		assertEquals(0xC02, payload);
		assertEquals(-6, tags.lock(NO_PASSWORD, TAG1.length, TAG1, payload));
		assertEquals(0, tags.lock(ACCESS, TAG1.length, TAG1, payload));
		assertEquals(-6, tags.write(NO_PASSWORD, TAG1.length, TAG1, (byte) 3, 0, 1, hex("AAAA")));
		assertEquals(0, tags.write(ACCESS, TAG1.length, TAG1, (byte) 3, 0, 1, hex("AAAA")));
	}

	@Test
	public void killRemovesTheTagUntilTheNextOpen() throws Exception {
		// Kill gives -6 until a kill password is written to bank 0 words 0 and 1, and a wrong
		// password also gives -6. After the kill, inventory lacks tag 1, and open() brings it
		// back.
		byte[] kill = hex("0BADCAFE");
		assertEquals(-6, tags.kill(NO_PASSWORD, TAG1.length, TAG1));
		assertEquals(0, tags.write(NO_PASSWORD, TAG1.length, TAG1, (byte) 0, 0, 2, kill));
		assertEquals(-6, tags.kill(ACCESS, TAG1.length, TAG1));
		assertEquals(0, tags.kill(kill, TAG1.length, TAG1));
		assertEquals(EPCS.subList(1, 3), inventory());
		assertTrue(manager.open());
		assertEquals(EPCS, inventory());
	}

	@Test
	public void errorDescriptionNamesTheCode() {
		assertEquals("wrong password", tags.getErrorDescription(-6));
		assertEquals("success", tags.getErrorDescription(0));
		assertEquals("unknown error", tags.getErrorDescription(-100));
	}

	@Test
	public void rawModuleIO() {
		// writeDriver queues in[1..4). readDriver hands the queue back and empties it, so the
		// second read gives 0. transfer then writes 00A1B2C3 into out from index 2, after the A1B2
		// left at 0 and 1. It returns -8 when out has only 2 bytes for the 4 going in.
		byte[] in = hex("00A1B2C3"), out = new byte[8];
		assertEquals(3, tags.writeDriver(in, 1, 3));
		assertEquals(3, tags.readDriver(out, 0, 8));
		assertEquals("A1B2C3", hex(out, 0, 3));
		assertEquals(0, tags.readDriver(out, 0, 8));
		assertEquals(4, tags.transfer(in, 0, 4, out, 2, 6));
		assertEquals("A1B200A1B2C3", hex(out, 0, 6));
		assertEquals(-8, tags.transfer(in, 0, 4, out, 6, 2));
	}
}
