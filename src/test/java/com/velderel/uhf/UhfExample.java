package com.velderel.uhf;

import android.content.Context;

import com.velderel.uhf.server.UhfService;
import com.velderel.uhf.tech.IUhfCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's start (README): Robolectric hosts it as Android would. UhfService is made on the
 * application context, as the system server makes it, and an app's UhfManager gets it through
 * IUhfAdapter.Stub.asInterface. The driver is the stand-in in stubs/, on the field of
 * stubs/field.txt or of the file in OLC_UHF_FIELD. Run: mvn -q test -Dtest=UhfExample
 */
@RunWith(RobolectricTestRunner.class)
public class UhfExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The service is reached through IUhfAdapter, the interface an app's UhfManager gets from
		// the system server.
		UhfManager manager = new UhfManager(context,
				IUhfAdapter.Stub.asInterface(new UhfService(context)));
		System.out.println("open: " + manager.open());
		System.out.println("version: " + manager.getVersion());
		System.out.println("status: " + manager.getStatusDescribe());
		// The inventory answers on a callback, so the latch holds run until doInventory has
		// printed every EPC.
		final CountDownLatch done = new CountDownLatch(1);
		manager.getISO1800_6C().inventory(new IUhfCallback.Stub() {
			@Override
			public void doTIDAndEPC(List<String> tids) {
			}

			@Override
			public void doInventory(List<String> epcs) {
				for (String epc : epcs) {
					System.out.println("EPC: " + epc);
				}
				done.countDown();
			}
		});
		// A timeout only prints, so close still runs and the module is not left open.
		if (!done.await(5, TimeUnit.SECONDS)) {
			System.out.println("no inventory came back");
		}
		manager.close();
	}
}
