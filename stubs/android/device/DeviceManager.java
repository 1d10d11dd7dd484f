/*
 * Stand-in for the scanner terminal's SDK class that drives the device, which can't be had here:
 * it logs what the device is told, answers the device's serial and sets the system clock.
 */
package android.device;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class DeviceManager {

	private static final String TAG = "DeviceManager";

	public void enableHomeKey(boolean enable) {
		Log.i(TAG, "enableHomeKey " + enable);
	}

	public void enableStatusBar(boolean enable) {
		Log.i(TAG, "enableStatusBar " + enable);
	}

	public String getDeviceId() {
		Log.i(TAG, "getDeviceId " + Build.SERIAL);
		return Build.SERIAL;
	}

	public void setCurrentTime(long milliseconds) {
		Log.i(TAG, "setCurrentTime " + milliseconds);
		SystemClock.setCurrentTimeMillis(milliseconds);
	}
}
