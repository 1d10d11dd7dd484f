/*
 * Stand-in for the scanner terminal's SDK class that drives the barcode scanner, a device that can't be had here:
 * it logs what the scanner is told.
 */
package android.device;

import android.util.Log;

public class ScanManager {

	private static final String TAG = "ScanManager";

	public void openScanner() {
		Log.i(TAG, "openScanner");
	}

	public void closeScanner() {
		Log.i(TAG, "closeScanner");
	}

	public void switchOutputMode(int mode) {
		Log.i(TAG, "switchOutputMode " + mode);
	}

	public void startDecode() {
		Log.i(TAG, "startDecode");
	}

	public void stopDecode() {
		Log.i(TAG, "stopDecode");
	}
}
