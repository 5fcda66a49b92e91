/*
 * Sets up the library for each test: it builds a UhfService on the Robolectric application
 * context, wraps it in a UhfManager through IUhfAdapter.Stub.asInterface, powers it on and opens
 * it. Callbacks and broadcasts put their reports into copy-on-write lists, so the test thread can
 * read them while other threads add. waitFor pumps the main looper until the awaited condition
 * holds.
 */
package com.velderel.uhf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velderel.uhf.server.UhfService;
import com.velderel.uhf.tech.IUhfCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The library as the README's start joins it, on the stand-in and stubs/field.txt. */
@RunWith(RobolectricTestRunner.class)
public abstract class UhfTestCase {
	/** PC and EPC of the field's 6C tags */
	protected static final List<String> EPCS = List.of("3000300833B2DDD9014000000001",
			"3000300833B2DDD9014000000002", "30003005FB63AC1F3681EC880468");
	protected static final byte[] NO_PASSWORD = new byte[4];
	protected Context context;
	protected UhfManager manager;
	/**
	 * Each callback call adds one list, so results.get(0) is the first report since the last
	 * clear.
	 */
	protected final List<List<String>> results = new CopyOnWriteArrayList<>();
	protected final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	/**
	 * Each list is copied before it is stored, so the stored entry keeps what was reported.
	 */
	protected final IUhfCallback callback = new IUhfCallback.Stub() {
		@Override
		public void doTIDAndEPC(List<String> tids) {
			results.add(new ArrayList<>(tids));
		}

		@Override
		public void doInventory(List<String> epcs) {
			results.add(new ArrayList<>(epcs));
		}
	};

	@Before
	public void openModule() {
		context = RuntimeEnvironment.getApplication();
		manager = new UhfManager(context, IUhfAdapter.Stub.asInterface(new UhfService(context)));
		// enable(true) must come before open, because open fails while the module is powered off.
		manager.enable(true);
		assertTrue(manager.open());
	}

	/** Runs the main looper until done holds, for 5 s at most. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of a 20 ms sleep give the 5 s bound. idle() runs whatever was posted to the
		// main looper. The final assert fails the test if the bound runs out.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	protected void listen(String action) {
		// The receiver stays registered for the rest of the test and keeps every matching intent
		// in broadcasts, in order of arrival.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
	}

	protected List<String> inventory() throws InterruptedException {
		// Clearing first makes the returned list the report of this inventory, not of an earlier
		// one.
		results.clear();
		manager.getISO1800_6C().inventory(callback);
		waitFor(() -> !results.isEmpty());
		return results.get(0);
	}

	protected static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/**
	 * Gives upper-case hex of b from index from up to index to, so it can be compared with the
	 * upper-case strings used in these tests.
	 */
	protected static String hex(byte[] b, int from, int to) {
		return HexFormat.of().withUpperCase().formatHex(b, from, to);
	}
}
