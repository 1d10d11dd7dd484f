/*
 * Runs a scripted session against the plug-in inside Robolectric, taking the NFC state and a list
 * of calls from system properties and printing each step, each page script and each logged device
 * command to standard output. The calls "scan", "nfc" and "back" copy what the host would do: a
 * scanner broadcast, an NFC tag discovery that builds NFCActivity, and a back press on the
 * activity the last nfc call built. Any other word is called by name as a plug-in method on one
 * gun instance, so state such as init or initScan carries through the whole sequence.
 */
package com.albetra.mubea.mes.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * Does the host's part for a try of the plug-in: the engine that loads it, the terminal's scanner and
 * Android's NFC service. Runs the calls of -Dcalls="init; initScan; scan CODE; nfc HEXID; back; ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerGunHost {

	@Test
	public void run() throws Exception {
		// Sends every Log call to standard output, where the DeviceManager and ScanManager
		// commands become visible.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// "none" removes NFC hardware, "off" keeps it but disabled, and any other value, the
		// default "on" included, leaves it enabled.
		String nfc = System.getProperty("nfc", "on");
		boolean hardware = !"none".equals(nfc);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
		ShadowNfcAdapter.setNfcHardwareExists(hardware);
		if (hardware) {
			shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(!"off".equals(nfc));
		}
		// Prints each script the plug-in hands to the page before it runs.
		EBrowserView page = new EBrowserView(app) {
			@Override
			public void loadUrl(String url) {
				System.out.println("page: " + url);
				super.loadUrl(url);
			}
		};
		EUExScannerGun gun = new EUExScannerGun(app, page);
		NFCActivity activity = null;

		// Calls are split on ';' and then on whitespace, and a blank call, such as one left by a
		// trailing ';', is skipped.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			System.out.println("> " + call.trim());
			if (words[0].equals("scan")) {
				Intent intent = new Intent("urovo.rcv.message");
				intent.putExtra("barocode", args[0].getBytes());
				// Length is the code's character count, which equals its byte count only for
				// single-byte characters.
				intent.putExtra("length", args[0].length());
				app.sendBroadcast(intent);
				shadowOf(Looper.getMainLooper()).idle();
			} else if (words[0].equals("nfc")) {
				// Each pair of hex digits becomes one byte, so "04A1B20C" gives 4 bytes, and a
				// final odd digit is dropped.
				byte[] id = new byte[args[0].length() / 2];
				for (int i = 0; i < id.length; i++) {
					id[i] = (byte) Integer.parseInt(args[0].substring(2 * i, 2 * i + 2), 16);
				}
				Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
				intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0));
				activity = Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
				Intent started = shadowOf(activity).getNextStartedActivity();
				System.out.println(started == null ? "started nothing"
						: "started " + started.getComponent().flattenToShortString() + " NFC_TAG=" + started.getStringExtra("NFC_TAG"));
			} else if (words[0].equals("back") && activity != null) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				System.out.println("result " + shadowOf(activity).getResultCode() + ", finishing " + activity.isFinishing());
			} else {
				// The arguments go in as one String[] because the cast to Object stops varargs
				// from spreading them. A word that names no such public method throws, which ends
				// the run.
				EUExScannerGun.class.getMethod(words[0], String[].class).invoke(gun, (Object) args);
			}
		}
	}
}
