/*
 * Implements the IUhfAdapter binder stub by forwarding calls to native methods in the OLC_UHF
 * library, which the static initialiser loads. Most methods pass their arguments and results
 * straight through. Status queries, 6C EPC and TID inventories, 6B UID inventories and the 1804
 * data stream instead start worker threads that drain native buffers and report through callbacks
 * and broadcasts. Worker and binder threads share the mType, mEPCOn, mTIDOn, mData1804On and
 * mAlarm1804 fields. The constructor registers a screen receiver that switches module power. The
 * class can also install an APK through a PackageInstaller session and broadcast a reboot request.
 */
package com.velderel.uhf.server;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.RemoteException;
import android.util.Log;

import com.velderel.uhf.IUhfAdapter;
import com.velderel.uhf.tech.IUhf1804Callback;
import com.velderel.uhf.tech.IUhf6BCallback;
import com.velderel.uhf.tech.IUhfCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UhfService extends IUhfAdapter.Stub {

	public UhfService(Context context) {
		// mContext must be assigned before checkUhf, because registering the screen receiver goes
		// through it.
		mContext = context;
		checkUhf();
	}

	@Override
	public void enable(boolean bEnable) {
		// The native layer takes a byte flag, so true becomes 1 and false becomes 0.
		native_enable((byte) (bEnable ? 1 : 0));
	}

	@Override
	public String getVersion() {
		return native_getVersion();
	}

	@Override
	public String getErrorDescription(int nError) throws RemoteException {
		return native_getErrorDescription(nError);
	}

	@Override
	public int getStatus() {
		// Resets mType to the -1 sentinel, then lets a worker thread run native_init while this
		// thread sleeps 100 ms per round for at most 30 rounds. If init is still running after
		// about 3 s, -1 is returned; the worker is neither joined nor stopped, so its result can
		// still land in mType later.
		int nCount = 0;
		mType = -1;
		startGetStatus();
		// Poll for up to about 3 seconds until a status is set
		while (mType == -1 && nCount < 30) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and polling carries on to the next round.
				e.printStackTrace();
			}
			nCount++;
		}
		return mType;
	}

	void startGetStatus() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Init runs with mode 0 and value 0, and its return value becomes the status that
				// getStatus is waiting for.
				mType = native_init(0, (byte) 0);
			}
		});
		thread.start();
	}

	@Override
	public String getStatusDescribe() {
		// Can block for up to about 3 s inside getStatus, and a -1 timeout is passed to the native
		// describer like any other code.
		int nType = getStatus();
		return native_initDescribe(nType);
	}

	@Override
	public int query() {
		return native_query();
	}

	@Override
	public int setQuery(int nParam) {
		return native_setQuery(nParam);
	}

	@Override
	public int setFrequency(byte region) {
		return native_setFrequency(region);
	}

	@Override
	public int setChannel(byte channel) {
		return native_setChannel(channel);
	}

	@Override
	public int getChannel() {
		return native_getChannel();
	}

	@Override
	public int setAutoFrequencyHopping(byte auto) {
		return native_setAutoFrequencyHopping(auto);
	}

	@Override
	public int getTransmissionPower() {
		return native_getTransmissionPower();
	}

	@Override
	public int setTransmissionPower(int nPower) {
		return native_setTransmissionPower(nPower);
	}

	@Override
	public int setContinuousCarrier(byte bOn) {
		return native_setContinuousCarrier(bOn);
	}

	@Override
	public int getParameter(byte[] bufout) {
		return native_getParameter(bufout);
	}

	@Override
	public int setParameter(byte bMixer, byte bIF, int nThrd) {
		return native_setParameter(bMixer, bIF, nThrd);
	}

	@Override
	public int scanJammer(byte[] bufout) {
		return native_scanJammer(bufout);
	}

	@Override
	public int testRssi(byte[] bufout) {
		return native_testRssi(bufout);
	}

	@Override
	public int setIOParameter(byte bParam1, byte bParam2, byte bParam3,
			byte[] bufout) {
		return native_setIOParameter(bParam1, bParam2, bParam3, bufout);
	}

	@Override
	public boolean open() {
		// Any non-negative native result counts as an opened module.
		if (native_open() >= 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void close() {
		native_close();
	}

	@Override
	public void reset() {
		native_reset();
	}

	@Override
	public int read_6C(byte[] password, int nUL, byte[] PCandEPC,
			byte membank, int nSA, int nDL, byte[] dataout, int nIndex,
			int nCount) {
		return native_read_6C(password, nUL, PCandEPC, membank, nSA, nDL,
				dataout, nIndex, nCount);
	}

	@Override
	public void inventory_6C(IUhfCallback cb) {
		// The request is dropped while an EPC drain thread is running, and in that case cb is
		// never called. The drain thread sets mEPCOn itself once it runs, not here, so two calls
		// made before it starts both pass this check.
		if (!mEPCOn) {
			native_inventory_6C();
			startReadEpc(cb);
		}
	}

	@Override
	public void multiInventory_6C(IUhfCallback cb, int nTimes) {
		// Unlike inventory_6C, this does not consult mEPCOn, so it always starts another drain
		// thread.
		native_multiInventory_6C(nTimes);
		startReadEpc(cb);
	}

	@Override
	public int stopMultiInventory_6C() {
		return native_stopMultiInventory_6C();
	}

	@Override
	public int select_6C(byte selPa, int nPTR, byte nMaskLen, byte turncate,
			byte[] mask) {
		return native_select_6C(selPa, nPTR, nMaskLen, turncate, mask);
	}

	@Override
	public int getLockPayLoad_6C(byte membank, byte Mask) {
		return native_getLockPayLoad_6C(membank, Mask);
	}

	@Override
	public int kill_6C(byte[] password, int nUL, byte[] EPC) {
		return native_kill_6C(password, nUL, EPC);
	}

	@Override
	public int lock_6C(byte[] password, int nUL, byte[] PCandEPC, int nLD) {
		return native_lock_6C(password, nUL, PCandEPC, nLD);
	}

	@Override
	public void readTID_6C(IUhfCallback cb, int tid_len) {
		// The native read is started first, and a worker thread then collects the TID records and
		// delivers them through doTIDAndEPC.
		native_readTID_6C(tid_len);
		startReadTID(cb);
	}

	@Override
	public int setSelect_6C(byte data) {
		return native_setSelect_6C(data);
	}

	@Override
	public int write_6C(byte[] password, int nUL, byte[] PCandEPC,
			byte membank, int nSA, int nDL, byte[] data) {
		return native_write_6C(password, nUL, PCandEPC, membank, nSA, nDL, data);
	}

	@Override
	public int writeEx_6C(byte[] password, int nUL, byte[] PCandEPC,
			byte membank, int nSA, int nDL, byte[] data, int nIndex, int nCount) {
		return native_writeEx_6C(password, nUL, PCandEPC, membank, nSA, nDL,
				data, nIndex, nCount);
	}

	@Override
	public String getModuleInformation(byte bType) {
		return native_getModuleInformation(bType);
	}

	@Override
	public int readDriver(byte[] data, int nIndex, int nCount) {
		return native_readDriver(data, nIndex, nCount);
	}

	@Override
	public int writeDriver(byte[] data, int nIndex, int nCount) {
		return native_writeDriver(data, nIndex, nCount);
	}

	@Override
	public int writeNoSelect_6C(byte[] password, int nUL, byte[] PCandEPC,
			byte membank, int nSA, int nDL, byte[] data, int nIndex, int nCount) {
		return native_writeNoSelect_6C(password, nUL, PCandEPC, membank, nSA,
				nDL, data, nIndex, nCount);
	}

	@Override
	public void inventory_6B(IUhf6BCallback cb) {
		native_inventory_6B();
		startReadUID(cb);
	}

	@Override
	public int read_6B(byte[] UID, int nAddress, int nStartAddress,
			byte[] dataout, int nIndex, int nCount) {
		return native_read_6B(UID, nAddress, nStartAddress, dataout, nIndex,
				nCount);
	}

	@Override
	public int write_6B(byte[] UID, int nAddress, int nStartAddress,
			byte[] data, int nIndex, int nCount) {
		return native_write_6B(UID, nAddress, nStartAddress, data, nIndex,
				nCount);
	}

	@Override
	public int lock_6B(byte[] UID, int nAddress, int nlockAddress,
			byte[] statusout) {
		return native_lock_6B(UID, nAddress, nlockAddress, statusout);
	}

	@Override
	public int queryLock_6B(byte[] UID, int nAddress, int nQueryAddress,
			byte[] statusout) {
		return native_queryLock_6B(UID, nAddress, nQueryAddress, statusout);
	}

	@Override
	public void startReceive1804(IUhf1804Callback cb) {
		// The flag is set before the thread starts so its loop does not exit at once; each call
		// starts another reader thread.
		this.mData1804On = true;
		startRead1804(cb);
	}

	@Override
	public void stopRecevice1804() {
		// Only clears the flag, so each reader thread ends after finishing its current loop pass,
		// which may include a 100 ms sleep.
		this.mData1804On = false;
	}

	@Override
	public void sendHeartbeat1804() {
		native_sendHeartbeat1804();
	}

	@Override
	public int upgrade(byte[] bin, int len) {
		return native_upgrade(bin, len);
	}

	@Override
	public void alarmHighTemperature1804(boolean alarm) {
		native_alarmHighTemperature1804(alarm ? 1 : 0);
	}

	@Override
	public void alarm1804(int type, boolean alarm) {
		native_alarm1804(type, alarm ? 1 : 0);
	}

	@Override
	public boolean setDataEscalationInterval1804(int time) {
		// Success means a native result of exactly 0; any other value gives false.
		if (native_setDataEscalationInterval1804(time) == 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public int transfer(byte[] data, int offset, int len, byte[] pout, int nIndex,
			int nCount) {
		// Forwards to the native transfer routine unchanged; uhfTransfer below does the same
		// through a separate native entry.
		return native_transfer(data, offset, len,pout, nIndex, nCount);
	}

	@Override
	public int uhfTransfer(byte[] data, int offset, int len, byte[] pout, int nIndex,
			int nCount) {
		return native_uhfTransfer(data, offset, len,pout, nIndex, nCount);
	}

	@Override
	public int getAlarm1804() {
		return native_getAlarm1804();
	}

	void sendBroadcastData(String strWeight) {
		// Each decoded 1804 payload is also broadcast under this action with the text in the
		// Weight extra.
		Intent intent = new Intent("com.cm1804.sendBroadcastData");
		intent.putExtra("Weight", strWeight);
		mContext.sendBroadcast(intent);
	}

	void sendBroadcastAlarm(int alarm) {
		Intent intent = new Intent("com.cm1804.sendBroadcastAlarm");
		// Each alarm change is broadcast with the new value in the ALARM extra.
		intent.putExtra("ALARM", alarm);
		mContext.sendBroadcast(intent);
	}

	void startRead1804(IUhf1804Callback cb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[128];
				int nRead = 0, nAlarm = 0, nlen = 0;
				String weight = "";
				while (mData1804On) {
					// Returns the number of bytes read into buf, with 0 treated as no data.
					nRead = native_getData1804(buf);
					// buf[0] is a signed byte, so values of 0x80 and above are negative and fail
					// the nlen > 1 check.
					nlen = buf[0];
					// A frame is accepted only when more than 10 bytes arrived and the first byte
					// lies between 2 and 89. For example, nRead 12 with buf[0] 5 passes, while
					// nRead 12 with buf[0] 0x90 (-112) is skipped.
					if (nRead > 10 && nlen > 1 && nlen < 90) {
						try {
							// The whole nRead-byte frame is decoded as GB2312 starting at offset
							// 0, so the length byte is part of the text.
							weight = new String(buf, 0, nRead, "GB2312");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						try {
							if (cb != null)
								cb.doDataReceive(weight);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						sendBroadcastData(weight);
					}
					nAlarm = native_getAlarm1804();
					// mAlarm1804 starts at 0, so only a change from the last value seen fires
					// doError and the broadcast; a steady alarm is reported once.
					if (mAlarm1804 != nAlarm) {
						mAlarm1804 = nAlarm;
						try {
							if (cb != null)
								cb.doError(nAlarm);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						sendBroadcastAlarm(nAlarm);
					}
					// The thread sleeps only when both data and alarm are zero, so while the
					// module is busy it polls without pause.
					if (nRead == 0 && nAlarm == 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		thread.start();
	}

	void startReadUID(IUhf6BCallback cb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> uids = new ArrayList<String>();
				byte[] buf = new byte[20];
				// The loop runs while native_getUID returns 0, each record being a length byte
				// followed by that many UID bytes; the 20-byte buffer caps a UID at 19 bytes of
				// hex.
				while (native_getUID(buf) == 0) {
					int nlen = buf[0];
					uids.add(BytesToString(buf, 1, nlen));
				}
				try {
					// doInventory is called once with the full list, even when it is empty, and
					// the list is cleared only after the callback returns.
					cb.doInventory(uids);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				uids.clear();
			}
		});
		thread.start();
	}

	void startReadEpc(IUhfCallback cb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// mEPCOn stays true while records are drained and is cleared before the callback,
				// so a new inventory_6C may start while cb is still running.
				mEPCOn = true;
				List<String> epcs = new ArrayList<String>();
				byte[] buf = new byte[160];
				while (native_getEPC(buf) == 0) {
					int nlen = buf[0];
					epcs.add(BytesToString(buf, 1, nlen));
				}
				mEPCOn = false;
				try {
					cb.doInventory(epcs);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				epcs.clear();
			}
		});
		thread.start();
	}

	void startReadTID(IUhfCallback cb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// mTIDOn follows the same drain window as mEPCOn; the 160-byte buffer caps each
				// TID at 159 bytes.
				mTIDOn = true;
				List<String> tids = new ArrayList<String>();
				byte[] buf = new byte[160];
				while (native_getTID(buf) == 0) {
					int nlen = buf[0];
					Log.d("wyt", "nlen=" + nlen);
					tids.add(BytesToString(buf, 1, nlen));
				}
				mTIDOn = false;
				try {
					cb.doTIDAndEPC(tids);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				tids.clear();
			}
		});
		thread.start();
	}

	void checkUhf() {
		registerReceiver();
	}

	void registerReceiver() {
		// Screen-on and screen-off events switch module power, and unlock events are only logged.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(uhfReceiver, iFilter);
	}

	private boolean mEPCOn = false;
	private boolean mTIDOn = false;
	private boolean mData1804On = false;
	private final Context mContext;
	private int mType = -1;
	private int mAlarm1804 = 0;
	String TAG = "UhfService";

	BroadcastReceiver uhfReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Screen on sends power value 1 and screen off sends 0, so the module is powered down
			// while the display is off.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d("wyt", "UHF SCREEN_ON");
				native_setPower((byte) 1);
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d("wyt", "UHF SCREEN_OFF");
				native_setPower((byte) 0);
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				Log.d("wyt", "UHF SCREEN_UNLOCK");
			}
		};
	};

	static {
		// Loading at class initialisation guarantees the native library is present before any
		// native method in this class is called.
		System.loadLibrary("OLC_UHF");
	}

	@Override
	public void installBackground(String originPath)
	{
		startInstallBackground(originPath);
	}
	
	void startInstallBackground(String originPath)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The APK file is copied in 64 KiB chunks into a full-install session under
					// the name base.apk. The data is flushed with fsync before commit, and the
					// install outcome comes back as a broadcast to this package with action
					// com.cm1804.installBackground.
					InputStream in = new FileInputStream(originPath);
					PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
					int id = installer.createSession(new PackageInstaller.SessionParams(
							PackageInstaller.SessionParams.MODE_FULL_INSTALL));
					PackageInstaller.Session session = installer.openSession(id);
					OutputStream out = session.openWrite("base.apk", 0, -1);
					byte[] buf = new byte[65536];
					int n;
					// read returns -1 at end of file, and the loop also stops on a 0-byte read.
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					session.fsync(out);
					in.close();
					out.close();
					Intent intent = new Intent("com.cm1804.installBackground");
					intent.setPackage(mContext.getPackageName());
					// The session id doubles as the PendingIntent request code, so each install
					// gets its own pending broadcast.
					session.commit(PendingIntent.getBroadcast(mContext, id, intent,
							PendingIntent.FLAG_MUTABLE).getIntentSender());
					session.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	@Override
	public void rebootMode()
	{
		startRebootMode();
	}
	
	void startRebootMode()
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sending from a new thread lets the binder call return immediately; the reboot
				// broadcast carries the nowait, interval and window extras.
				Intent intent = new Intent(Intent.ACTION_REBOOT);
				intent.putExtra("nowait", 1);
				intent.putExtra("interval", 1);
				intent.putExtra("window", 0);
				mContext.sendBroadcast(intent);
			}
		});
		thread.start();
	}
	
	@Override
	public void setBaud(int nBaud)
	{
		 native_setBaud(nBaud);
	}

	@Override
	public int readPort(byte[] data, int nLen)
	{
		return native_readPort(data, nLen );
	}

	@Override
	public int writePort(byte[] data, int nLen)
	{
		return native_writePort(data,nLen);
	}

	@Override
	public void ClearCache()
	{
		native_ClearCache();
	}

	String BytesToString(byte[] b, int nS, int ncount) {
		String ret = "";
		// Clips the count so reads stay inside b. For example, b.length 20, nS 1 and ncount 30
		// give nMax 19, and a negative ncount produces an empty string.
		int nMax = ncount > (b.length - nS) ? (b.length - nS) : ncount;
		for (int i = 0; i < nMax; i++) {
			// Masking with 0xFF drops sign extension, so byte 0x0A becomes "a", is padded to "0a"
			// and is appended as "0A".
			String hex = Integer.toHexString(b[i + nS] & 0xFF);
			if (hex.length() == 1)
				hex = '0' + hex;
			ret += hex.toUpperCase();
		}
		return ret;
	}
	
	private native void native_setPower(byte bPower);

	/**
	 * Called only from the status worker thread; its return value is the module status code.
	 */
	private native int native_init(int nMode, byte bValue);

	private native String native_initDescribe(int nType);

	private native int native_open();

	private native void native_close();

	private native void native_reset();

	private native void native_enable(byte bEnable);

	private native String native_getVersion();

	private native String native_getModuleInformation(byte bType);
	
	// base config
	private native int native_query();

	private native int native_setQuery(int nParam);

	private native int native_setFrequency(byte region);

	private native int native_setChannel(byte channel);

	private native int native_getChannel();

	private native int native_setAutoFrequencyHopping(byte auto);

	private native int native_getTransmissionPower();

	private native int native_setTransmissionPower(int nPower);

	private native int native_setContinuousCarrier(byte bOn);

	private native int native_getParameter(byte[] bufout);

	private native int native_setParameter(byte bMixer, byte bIF, int nThrd);

	private native int native_scanJammer(byte[] bufout);

	private native int native_testRssi(byte[] bufout);

	private native int native_setIOParameter(byte bParam1, byte bParam2,
			byte bParam3, byte[] bufout);

	// 6c

	private native int native_read_6C(byte[] password, int nUL, byte[] PCandEPC,
			byte membank, int nSA, int nDL, byte[] dataout, int nIndex,
			int nCount);

	private native void native_inventory_6C();

	private native void native_multiInventory_6C(int nTimes);

	private native int native_stopMultiInventory_6C();

	private native int native_select_6C(byte selPa, int nPTR, byte nMaskLen,
			byte turncate, byte[] mask);

	private native int native_getLockPayLoad_6C(byte membank, byte Mask);

	private native int native_kill_6C(byte[] password, int nUL, byte[] EPC);

	private native int native_lock_6C(byte[] password, int nUL, byte[] PCandEPC,
			int nLD);

	private native int native_readTID_6C(int tid_len);

	private native int native_setSelect_6C(byte data);

	private native int native_write_6C(byte[] password, int nUL,
			byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data);

	private native int native_writeEx_6C(byte[] password, int nUL,
			byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data,
			int nIndex, int nCount);

	private native int native_readDriver(byte[] data, int nIndex, int nCount);

	private native int native_writeDriver(byte[] data, int nIndex, int nCount);

	private native int native_writeNoSelect_6C(byte[] password, int nUL,
			byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data,
			int nIndex, int nCount);

	/**
	 * The drain loops treat a return of 0 as one more record written to buf, with the length in
	 * byte 0, and any other value as the end.
	 */
	private native int native_getEPC(byte[] buf);

	private native int native_getTID(byte[] buf);

	private native String native_getErrorDescription(int nError);

	// 6b

	private native int native_getUID(byte[] buf);

	private native void native_inventory_6B();

	private native int native_read_6B(byte[] UID, int nAddress,
			int nStartAddress, byte[] dataout, int nIndex, int nCount);

	private native int native_write_6B(byte[] UID, int nAddress,
			int nStartAddress, byte[] data, int nIndex, int nCount);

	private native int native_lock_6B(byte[] UID, int nAddress,
			int nlockAddress, byte[] statusout);

	private native int native_queryLock_6B(byte[] UID, int nAddress,
			int nQueryAddress, byte[] statusout);

	// 1804

	private native void native_sendHeartbeat1804();

	private native int native_upgrade(byte[] bin, int len);

	private native void native_alarmHighTemperature1804(int alarm);

	private native void native_alarm1804(int type, int alarm);

	private native int native_setDataEscalationInterval1804(int time);
	
	private native int native_transfer(byte[] data, int offset , int len,byte[] pout,
			int nIndex, int nCount);

	private native int native_getData1804(byte[] buf);

	/**
	 * Polled on every 1804 loop pass, where 0 counts as no alarm for the idle-sleep decision.
	 */
	private native int native_getAlarm1804();
	
	private native void native_setBaud(int nBaud);
	
	private native int native_uhfTransfer(byte[] data, int offset , int len,byte[] pout,
			int nIndex, int nCount);

	private native int native_readPort(byte[] data, int nLen );
	
	private native void native_ClearCache();
	
	private native int native_writePort(byte[] data, int nLen);
}
