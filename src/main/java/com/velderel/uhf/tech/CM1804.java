/*
 * Forwards each CM1804 operation (receiving, heartbeat, alarms, raw transfers, serial port and
 * driver I/O, baud, reboot and background install) to one IUhfAdapter, with one adapter method per
 * call. Every RemoteException is caught here: void methods only report it, int methods return -1
 * and the boolean method returns false, so callers must check those values rather than catch
 * exceptions. Other exceptions are not caught and reach the caller.
 */
package com.velderel.uhf.tech;

import android.os.RemoteException;
import android.util.Log;

import com.velderel.uhf.IUhfAdapter;

public class CM1804 {
    /**
     * Set once by the constructor and shared by every method; it is never null after construction.
     */
    private IUhfAdapter mAdapter;
    /**
     * Only readDriver and writeDriver use this for logging; the other methods print the stack
     * trace instead.
     */
    String TAG = "CM1804";
    /**
     * Rejecting a null adapter here means later calls cannot hit a NullPointerException on
     * mAdapter.
     */
    public CM1804(IUhfAdapter iserver) {
        if (iserver == null) {
            throw new IllegalArgumentException("context not associated with any application (using a mock context?)");
        }
        mAdapter = iserver;
    }

    /**
     * The callback goes to the adapter as is; a failed remote call leaves the caller no sign
     * beyond the printed trace.
     */
    public void startReceive(IUhf1804Callback cb) {
        try {
            mAdapter.startReceive1804(cb);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
    }

    public void stopRecevice() {
        try {
            mAdapter.stopRecevice1804();
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
    }

    public void sendHeartbeat() {
        try {
            mAdapter.sendHeartbeat1804();
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
    }

    public void alarmHighTemperature(boolean bStart) {
        try {
            mAdapter.alarmHighTemperature1804(bStart);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
    }

    public void alarm(int nType, boolean bStart) {
        try {
            mAdapter.alarm1804(nType, bStart);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
    }

    // Returns the adapter's result, or -1 if the remote call failed
    public int getAlarm() {
        try {
            return mAdapter.getAlarm1804();
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
        return -1;
    }

    /**
     * Returns false both when the adapter itself returns false and when the remote call fails, so
     * the two cases look the same to a caller.
     */
    public boolean setDataEscalationInterval(int nInterval) {
        try {
            return mAdapter.setDataEscalationInterval1804(nInterval);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
        return false;
    }
    /**
     * Buffers, offsets and lengths go to the adapter unchanged; this class checks none of them,
     * and -1 stands for a failed remote call.
     */
    public int transfer(byte[] pin, int nIndex, int nCount, byte[] pout, int outIndex, int maxLen){
        try {
            return mAdapter.transfer(pin, nIndex, nCount, pout, outIndex, maxLen);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
        return -1;
    }
    /**
     * Takes the same arguments and uses the same -1 fallback as transfer, but calls the adapter's
     * uhfTransfer method.
     */
    public int uhfTransfer(byte[] pin, int nIndex, int nCount, byte[] pout, int outIndex, int maxLen){
        try {
            return mAdapter.uhfTransfer(pin, nIndex, nCount, pout, outIndex, maxLen);
        } catch (RemoteException e) {
            e.printStackTrace(); 
        } 
        return -1;
    }
    public void installBackground(String originPath) {
        try {
            mAdapter.installBackground(originPath);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void rebootMode() {
        try {
            mAdapter.rebootMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBaud(int nBaud) {
        try {
            mAdapter.setBaud(nBaud);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's result, or -1 if the remote call failed; nLen is not compared with
     * data.length here.
     */
    public int readPort(byte[] data, int nLen) {
        try {
            return mAdapter.readPort(data, nLen);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int writePort(byte[] data, int nLen) {
        try {
            return mAdapter.writePort(data, nLen);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void ClearCache(){
        try{
            mAdapter.ClearCache();
        }catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Failures are logged under TAG rather than printed, and then -1 is returned like the other
     * int calls.
     */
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
}
