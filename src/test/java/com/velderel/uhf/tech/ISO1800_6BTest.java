/*
 * Tests ISO1800_6B through UhfManager against two tags, each named by an 8-byte UID. inventory
 * reports both UIDs, while read, write, lock and queryLock address one tag by UID and a byte
 * address. The failure codes expected here are -4 for a UID no tag has, -5 for a read past the end
 * and -7 for a refused write.
 */
package com.velderel.uhf.tech;

import static org.junit.Assert.assertEquals;

import com.velderel.uhf.UhfTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ISO1800_6BTest extends UhfTestCase {
	private static final byte[] UID1 = hex("E004010046A3B2C1");
	private static final byte[] UID2 = hex("E0DFFD9D90954F2C");
	private ISO1800_6B tags;

	@Before
	public void wrap() {
		tags = manager.getISO1800_6B();
	}

	@Test
	public void inventoryReportsTheUIDs() throws Exception {
		List<List<String>> uids = new CopyOnWriteArrayList<>();
		tags.inventory(new IUhf6BCallback.Stub() {
			@Override
			public void doInventory(List<String> list) {
				uids.add(List.copyOf(list));
			}
		});
		waitFor(() -> !uids.isEmpty());
		assertEquals(List.of("E004010046A3B2C1", "E0DFFD9D90954F2C"), uids.get(0));
	}

	@Test
	public void readAndWrite() {
		byte[] out = new byte[8];
		// The read lands in out at offset 1 for 5 bytes. The write takes 2 bytes from offset 1 of
		// 00CAFE, so CA FE go to addresses 30 and 31, and 4 bytes from 29 read 00CAFE00.
		assertEquals(0, tags.read(UID1, 0, 8, out, 1, 5));
		assertEquals("Hello", new String(out, 1, 5));
		assertEquals(0, tags.write(UID2, 0, 30, hex("00CAFE"), 1, 2));
		assertEquals(0, tags.read(UID2, 0, 29, out, 0, 4));
		assertEquals("00CAFE00", hex(out, 0, 4));
		assertEquals(-7, tags.write(UID2, 0, 6, hex("0000CAFE"), 0, 4));
		assertEquals(-5, tags.read(UID2, 0, 220, out, 0, 8));
		assertEquals(-4, tags.read(hex("0000000000000000"), 0, 8, out, 0, 1));
	}

	@Test
	public void lockAndQueryLock() {
		byte[] status = new byte[1];
		// Address 20 of UID1 starts with status 0. After lock, the status reads 1 and a write
		// there gives -7.
		assertEquals(0, tags.queryLock(UID1, 0, 20, status));
		assertEquals(0, status[0]);
		assertEquals(0, tags.lock(UID1, 0, 20, status));
		assertEquals(0, tags.queryLock(UID1, 0, 20, status));
		assertEquals(1, status[0]);
		assertEquals(-7, tags.write(UID1, 0, 20, hex("01"), 0, 1));
	}
}
