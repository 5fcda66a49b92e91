/*
 * Wraps 6C tag operations around one IUhfAdapter: version and error text, single and repeated
 * inventory, select, read, three write variants, lock, kill, TID reads and raw driver I/O. Each
 * method forwards its arguments unchanged and catches only RemoteException, which it logs under
 * TAG, except in transfer, which prints the stack trace. The fallback depends on the return type:
 * -1 for int methods, an empty string from getVersion, the text "unknow" from getErrorDescription,
 * and nothing for the callback methods.
 */
package com.velderel.uhf.tech;

import android.os.RemoteException;
import android.util.Log;

import com.velderel.uhf.IUhfAdapter;

public class ISO1800_6C {
    private IUhfAdapter mAdapter;
    /**
     * Log tag for every catch block in this class except the one in transfer.
     */
    String TAG = "ISO1800_6C";

    /**
     * A null adapter is rejected here, so mAdapter is never null in the methods below.
     */
    public ISO1800_6C(IUhfAdapter iserver) {
        if (iserver == null) {
            throw new IllegalArgumentException("context not associated with any application (using a mock context?)");
        }
        mAdapter = iserver;
    }

    /**
     * An empty string means the remote call failed, so callers can test isEmpty() to detect it.
     */
    public String getVersion(){
        try {
            return mAdapter.getVersion();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getVersion", e);
        }
        return "";
    }

    /**
     * If the remote call fails, this falls back to the fixed text "unknow", so the fallback path
     * never returns null.
     */
    public String getErrorDescription(int nError){
        try {
            return mAdapter.getErrorDescription(nError);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getErrorDescription", e);
        }
        return "unknow";
    }

    /**
     * dataout goes to the adapter unchanged together with nIndex and nCount; this class checks
     * none of them and returns -1 on a failed remote call.
     */
    public int read(byte[] password, int nUL, byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] dataout, int nIndex, int nCount) {
        try {
            return mAdapter.read_6C(password, nUL, PCandEPC, membank, nSA, nDL, dataout, nIndex, nCount);
        } catch (RemoteException e) {
           Log.e(TAG, "RemoteException in read", e);
        }
        return -1;
    }

    public void inventory(IUhfCallback cb) {
        try {
            mAdapter.inventory_6C(cb);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in inventory", e);
        }
    }

    /**
     * nTimes is forwarded as is; as with inventory, a remote failure is only logged and the caller
     * gets no return value to check.
     */
    public void multiInventory(IUhfCallback cb, int nTimes) {
        try {
            mAdapter.multiInventory_6C(cb, nTimes);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in MultiInventory", e);
        }
    }

    /**
     * A result of -1 here means the remote call failed.
     */
    public int stopMultiInventory() {
        try {
            return mAdapter.stopMultiInventory_6C();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in stopMultiInventory", e);
        }
        return -1;
    }

    /**
     * All five select arguments go through unchanged; -1 reports a failed remote call.
     */
    public int select(byte selPa, int nPTR, byte nMaskLen, byte turncate, byte[] mask) {
        try {
            return mAdapter.select_6C(selPa, nPTR, nMaskLen, turncate, mask);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in select", e);
        }
        return -1;
    }

    /**
     * The adapter's result is returned directly, and -1 marks a remote failure.
     */
    public int getLockPayLoad(byte membank, byte Mask) {
        try {
            return mAdapter.getLockPayLoad_6C(membank, Mask);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getLockPayLoad", e);
        }
        return -1;
    }

    public int kill(byte[] password, int nUL, byte[] EPC) {
        try {
            return mAdapter.kill_6C(password, nUL, EPC);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in kill", e);
        }
        return -1;
    }

    public int lock(byte[] password, int nUL, byte[] PCandEPC, int nLD) {
        try {
            return mAdapter.lock_6C(password, nUL, PCandEPC, nLD);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in lock", e);
        }
        return -1;
    }

    public void readTID(IUhfCallback cb,int tid_len) {
        try {
            mAdapter.readTID_6C(cb,tid_len);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in inventory", e);
        }
    }

    public int setSelect(byte sel) {
        try {
            return mAdapter.setSelect_6C(sel);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in setSelect", e);
        }
        return -1;
    }

    /**
     * Sends the data array on its own, while writeEx and writeNoSelect also pass an nIndex and
     * nCount with it.
     */
    public int write(byte[] password, int nUL, byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data) {
        try {
            return mAdapter.write_6C(password, nUL, PCandEPC, membank, nSA, nDL, data);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in write", e);
        }
        return -1;
    }

    public int writeEx(byte[] password, int nUL, byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data, int nIndex, int nCount) {
        try {
            return mAdapter.writeEx_6C(password, nUL, PCandEPC, membank, nSA, nDL, data, nIndex, nCount);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in writeEx", e);
        }
        return -1;
    }

    public int readDriver(byte[] data, int nIndex, int nCount) {
        try {
            return mAdapter.readDriver(data, nIndex, nCount);
        } catch (RemoteException e) {
         Log.e(TAG, "RemoteException in readDriver", e);
        }
        return -1;
    }

    public int writeDriver(byte[] data, int nIndex, int nCount) {
        try {
            return mAdapter.writeDriver(data, nIndex, nCount);
        } catch (RemoteException e) {
          Log.e(TAG, "RemoteException in writeDriver", e);
        }
        return -1;
    }

    /**
     * Takes the same arguments as writeEx but calls the adapter's writeNoSelect_6C method instead.
     */
    public int writeNoSelect(byte[] password, int nUL, byte[] PCandEPC, byte membank, int nSA, int nDL, byte[] data, int nIndex, int nCount) {
        try {
            return mAdapter.writeNoSelect_6C(password, nUL, PCandEPC, membank, nSA, nDL, data, nIndex, nCount);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in writeNoSelect", e);
        }
        return -1;
    }

    /**
     * Unlike the other methods here, it prints the stack trace instead of logging under TAG, and
     * then returns -1.
     */
    public int transfer(byte[] pin,int nIndex, int nCount,byte[] pout,int outIndex, int Len){
        try {
            return mAdapter.transfer(pin, nIndex, nCount, pout, outIndex, Len);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
