/*
 * Gives callers one entry point to a UHF reader module, forwarding every configuration and control
 * call to an IUhfAdapter supplied at construction. Each forwarding method catches RemoteException,
 * prints the stack trace and returns a fixed fallback instead: false, -1, null or an empty string.
 * The ISO1800_6C, ISO1800_6B and CM1804 helpers are built on first request and share the same
 * adapter. Their operations therefore reach the same remote module as the calls made here.
 */
package com.velderel.uhf;

import android.content.Context;
import android.os.RemoteException;

import com.velderel.uhf.tech.CM1804;
import com.velderel.uhf.tech.ISO1800_6B;
import com.velderel.uhf.tech.ISO1800_6C;

public final class UhfManager {
	String TAG = "UhfManager";
	/**
	 * Assigned only in the constructor, which rejects null, so it stays non-null for the object's
	 * lifetime and the null checks below always take the adapter path.
	 */
	private IUhfAdapter mAdapter = null;
	/**
	 * The three protocol helpers start null and are created on demand by their getters, each
	 * receiving mAdapter.
	 */
	ISO1800_6B m6B = null;
	ISO1800_6C m6C = null;
	CM1804 m1804 = null;

	public UhfManager(Context context, IUhfAdapter iserver) {
		// Only the adapter is validated; the context argument is neither checked nor stored.
		if (iserver == null) {
			throw new IllegalArgumentException(
					"context not associated with any application (using a mock context?)");
		}

		mAdapter = iserver;
	}

	public ISO1800_6C getISO1800_6C() {
		// The first call creates the helper, and every later call returns that same cached
		// instance.
		if (m6C == null) {
			m6C = new ISO1800_6C(mAdapter);
		}
		return m6C;
	}

	public ISO1800_6B getISO1800_6B() {
		if (m6B == null) {
			m6B = new ISO1800_6B(mAdapter);
		}
		return m6B;
	}
	
	public CM1804 getCM1804() {
		if (m1804 == null) {
			m1804 = new CM1804(mAdapter);
		}
		return m1804;
	}

	// 打开指令，初始化模块
	public boolean open() {
		// False covers both a module that reports failure and a RemoteException, so callers cannot
		// tell the two apart.
		if (mAdapter != null) {
			try {
				return mAdapter.open();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	// 关闭指令
	public void close() {
		if (mAdapter != null) {
			try {
				mAdapter.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// 关闭设备了然后再启动
	public void reset() {
		if (mAdapter != null) {
			try {
				mAdapter.reset();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * UHF关闭之后再次开启 需要关闭后再次连接才能使用 建议使用reset
	 * 
	 * @param bEnable
	 *            true:开启 false:关闭
	 */
	public void enable(boolean bEnable) {
		if (mAdapter != null) {
			try {
				mAdapter.enable(bEnable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// 状态信息
	public int getStatus() {
		// On the service side, -1 is also returned when initialisation has not finished within its
		// polling window, so -1 here means either a timeout or a failed remote call.
		if (mAdapter != null) {
			try {
				return mAdapter.getStatus();
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}

		}
		return -1;
	}

	// 状态信息描述
	public String getStatusDescribe() {
		if (mAdapter != null) {
			try {
				// Failure yields null here, whereas getVersion and getModuleInformation yield an
				// empty string, so callers must handle both shapes.
				return mAdapter.getStatusDescribe();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	// 查询配置信息
	public int query() {
		if (mAdapter != null) {
			try {
				return mAdapter.query();
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}

		}

		return -1;
	}

	// 设置指定盘的Q值
	public int setQuery(int nParam) {
		if (mAdapter != null) {
			try {
				return mAdapter.setQuery(nParam);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 设置频率表
	public int setFrequency(byte region) {
		if (mAdapter != null) {
			try {
				return mAdapter.setFrequency(region);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 手动模式下进行频点的设置
	public int setChannel(byte channel) {
		if (mAdapter != null) {
			try {
				return mAdapter.setChannel(channel);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 获取当前模块的频点值
	public int getChannel() {
		if (mAdapter != null) {
			try {
				return mAdapter.getChannel();
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 自动跳频
	public int setAutoFrequencyHopping(byte auto) {
		if (mAdapter != null) {
			try {
				return mAdapter.setAutoFrequencyHopping(auto);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 获取功率信息
	public int getTransmissionPower() {
		if (mAdapter != null) {
			try {
				return mAdapter.getTransmissionPower();
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	// 设置功率值
	public int setTransmissionPower(int nPower) {
		if (mAdapter != null) {
			try {
				return mAdapter.setTransmissionPower(nPower);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 持续激励
	public int setContinuousCarrier(byte bOn) {
		if (mAdapter != null) {
			try {
				return mAdapter.setContinuousCarrier(bOn);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}

	// 获取当前的模块参数
	public int getParameter(byte[] bufout) {
		if (mAdapter != null) {
			try {
				// The remote call's return code is passed back unchanged, and only a
				// RemoteException is replaced by -1.
				return mAdapter.getParameter(bufout);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	public int setParameter(byte bMixer, byte bIF, int nThrd) {
		if (mAdapter != null) {
			try {
				return mAdapter.setParameter(bMixer, bIF, nThrd);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 扫描干扰
	public int scanJammer(byte[] bufout) {
		if (mAdapter != null) {
			try {
				return mAdapter.scanJammer(bufout);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 获取标签的RSSI
	public int testRssi(byte[] bufout) {
		if (mAdapter != null) {
			try {
				return mAdapter.testRssi(bufout);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	// 设置IO参数
	public int setIOParameter(byte bParam1, byte bParam2, byte bParam3,
			byte[] bufout) {
		if (mAdapter != null) {
			try {
				return mAdapter.setIOParameter(bParam1, bParam2, bParam3,
						bufout);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return -1;
	}

	public String getVersion() {
		// Unlike the methods above, this has no null guard and relies on the constructor having
		// rejected a null adapter; an empty string marks a failed remote call.
		try {
			return mAdapter.getVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public int upgrade(byte[] bin, int len) {
		try {
			// The image bytes and the length are forwarded together as given, with no check that
			// len fits within bin.
			return mAdapter.upgrade(bin, len);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getModuleInformation(byte bType) {
		try {
			// An empty string stands for a failed remote call, matching getVersion.
			return mAdapter.getModuleInformation(bType);
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}
}
