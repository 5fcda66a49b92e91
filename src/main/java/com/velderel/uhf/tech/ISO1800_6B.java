/*
 * Wraps 6B tag operations (inventory, read, write, lock, lock query and raw transfer) around one
 * IUhfAdapter and forwards each call with its arguments unchanged. A RemoteException is printed;
 * int methods then return -1 and inventory returns nothing. Callers must therefore test int
 * results for -1.
 */
package com.velderel.uhf.tech;

import android.os.RemoteException;

import com.velderel.uhf.IUhfAdapter;

public class ISO1800_6B {
    private IUhfAdapter mAdapter;

    /**
     * A null adapter is rejected here, so mAdapter is never null in the methods below.
     */
    public ISO1800_6B(IUhfAdapter iserver) {
        if (iserver == null) {
            throw new IllegalArgumentException("context not associated with any application (using a mock context?)");
        }
        mAdapter = iserver;
    }

    /**
     * Hands the callback to the adapter; a failed remote call is only printed, so the caller gets
     * no direct signal.
     */
    public void inventory(IUhf6BCallback cb) {
        try {
            mAdapter.inventory_6B(cb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * All arguments, including dataout, go to the adapter unchanged; -1 reports a failed remote
     * call.
     */
    public int read(byte[] UID, int nAddress, int nStartAddress, byte[] dataout, int nIndex, int nCount) {
        try {
            return mAdapter.read_6B(UID, nAddress, nStartAddress, dataout, nIndex, nCount);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int write(byte[] UID, int nAddress, int nStartAddress, byte[] data, int nIndex, int nCount) {
        try {
            return mAdapter.write_6B(UID, nAddress, nStartAddress, data, nIndex, nCount);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * As with read and write, -1 comes back if the remote call fails; this class hands statusout
     * to the adapter without touching it.
     */
    public int lock(byte[] UID, int nAddress, int nlockAddress, byte[] statusout) {
        try {
            return mAdapter.lock_6B(UID, nAddress, nlockAddress, statusout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int queryLock(byte[] UID, int nAddress, int nQueryAddress, byte[] statusout) {
        try {
            return mAdapter.queryLock_6B(UID, nAddress, nQueryAddress, statusout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int transfer(byte[] pin, int nIndex, int nCount, byte[] pout, int outIndex, int maxLen){
        try {
            return mAdapter.transfer(pin, nIndex, nCount, pout, outIndex, maxLen);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
