/*
 * Robolectric tests drive the plug-in's page-facing methods and check what reaches a real WebView
 * page. Each callback is read back as the last URL the page loaded, and each command sent to the
 * device or the scanner is read back from the log tag that class writes under. Several tests call
 * a method first before init or initScan, then again after, and expect it to do nothing, or to
 * answer "0", until the matching setup call has run. A barcode scan is a broadcast sent through
 * the application context, and the main looper is then idled so the receiver has run before the
 * page is checked.
 */
package com.albetra.mubea.mes.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class EUExScannerGunTest {

	/**
	 * Built anew in setUp before each test, so no gun registration or page script carries over
	 * from one test to the next.
	 */
	private Context context;
	private EBrowserView page;
	private EUExScannerGun gun;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		page = new EBrowserView(context);
		gun = new EUExScannerGun(context, page);
	}

	/**
	 * The page's last loaded URL is whatever evaluateScript handed to loadUrl, so a later callback
	 * replaces an earlier one and each check sees only the newest.
	 */
	private String script() {
		return shadowOf(page).getLastLoadedUrl();
	}

	/**
	 * Builds the exact guarded script the page should get: callback("cbInit", "0") gives
	 * "javascript:if(uexScannerGun.cbInit){uexScannerGun.cbInit('0');}". The argument is pasted in
	 * as is, so text with quotes must be passed already escaped.
	 */
	private static String callback(String name, String arg) {
		return "javascript:if(uexScannerGun." + name + "){uexScannerGun." + name + "('" + arg + "');}";
	}

	/**
	 * Keeps every message logged under the tag, in order, and is empty when nothing was logged, so
	 * it serves as the record of commands a device class was given.
	 */
	private static List<String> told(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The extra names "barocode" and "length" must be the ones the gun's receiver reads. Without
	 * idling the looper, the broadcast would not yet be delivered and the page would still show
	 * the previous script.
	 */
	private void scan(byte[] barcode, int length) {
		Intent intent = new Intent("urovo.rcv.message");
		intent.putExtra("barocode", barcode);
		intent.putExtra("length", length);
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initTellsThePageWhetherNfcIsOnOffOrMissing() {
		// Expected codes: NFC present and on gives "0", present but off gives "2", and no NFC
		// hardware gives "1".
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		gun.init(new String[0]);
		assertEquals(callback("cbInit", "0"), script());

		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
		gun.init(new String[0]);
		assertEquals(callback("cbInit", "2"), script());

		ShadowNfcAdapter.setNfcHardwareExists(false);
		gun.init(new String[0]);
		assertEquals(callback("cbInit", "1"), script());
	}

	@Test
	public void homeKeyAndStatusBarAreSwitchedOnTheDevice() {
		gun.enableHomeKey(new String[0]);
		gun.enableStatusBar(new String[0]);
		// With no argument, neither call is expected to reach the device at all.
		assertTrue(told("DeviceManager").isEmpty());

		gun.enableHomeKey(new String[] {"false"});
		gun.enableStatusBar(new String[] {"true"});
		// Each string argument is expected to arrive as a boolean and be logged in call order.
		assertEquals(Arrays.asList("enableHomeKey false", "enableStatusBar true"), told("DeviceManager"));
	}

	@Test
	public void deviceIdIsTheSerialOnceInitialised() {
		// SERIAL is a static final field, so it is set by reflection, which gives the device a
		// known serial to answer with.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "UT90-0042");
		gun.getDeviceId(new String[0]);
		// Before init, the serial is withheld and "0" is answered instead.
		assertEquals(callback("cbGetDeviceId", "0"), script());

		gun.init(new String[0]);
		gun.getDeviceId(new String[0]);
		assertEquals(callback("cbGetDeviceId", "UT90-0042"), script());
	}

	@Test
	public void currentTimeIsSetOnTheDeviceOnceInitialised() {
		// The target is an hour ahead of the shadow clock, so a real set can't be mistaken for the
		// clock simply moving on.
		long time = ShadowSystem.currentTimeMillis() + 3600000L;
		gun.setCurrentTime(new String[] {Long.toString(time)});
		assertEquals(callback("cbSetCurrentTime", "0"), script());
		// Before init, the clock must stay short of the target.
		assertTrue(ShadowSystem.currentTimeMillis() < time);

		gun.init(new String[0]);
		gun.setCurrentTime(new String[] {Long.toString(time)});
		assertEquals(time, ShadowSystem.currentTimeMillis());
	}

	@Test
	public void decodedBarcodesReachThePage() {
		gun.initScan(new String[0]);

		// Length decides how many bytes are used: 13 of 13 gives the whole code, and 4 gives the
		// prefix "6901".
		scan("6901234567890".getBytes(), 13);
		assertEquals(callback("cbOnReceivedCode", "6901234567890"), script());

		scan("6901234567890".getBytes(), 4);
		assertEquals(callback("cbOnReceivedCode", "6901"), script());

		// A length past the end (99 for 3 bytes) or below zero (-1) is expected to give the whole
		// code.
		scan("ABC".getBytes(), 99);
		assertEquals(callback("cbOnReceivedCode", "ABC"), script());

		scan("A'B\\C".getBytes(), -1);
		// A quote and a backslash each get a backslash in front, so the value can't end the
		// script's string literal early.
		assertEquals(callback("cbOnReceivedCode", "A\\'B\\\\C"), script());

		// Loading about:blank marks the page, so the check after a null barcode shows that no
		// callback was sent.
		page.loadUrl("about:blank");
		scan(null, 3);
		assertEquals("about:blank", script());

		// After a second initScan, one scan must still log exactly one "debug" entry, so repeating
		// the call must not double the delivery.
		gun.initScan(new String[0]);
		ShadowLog.clear();
		scan("ABC".getBytes(), 3);
		assertEquals(1, told("debug").size());

		// After clean, scans are expected to stop reaching the page.
		gun.clean();
		page.loadUrl("about:blank");
		scan("ABC".getBytes(), 3);
		assertEquals("about:blank", script());
	}

	@Test
	public void scannerIsDrivenOnceInitialised() {
		gun.switchOutputMode(new String[] {"1"});
		gun.openScan(new String[0]);
		gun.closeScan(new String[0]);
		gun.startDecode(new String[0]);
		gun.stopDecode(new String[0]);
		assertTrue(told("ScanManager").isEmpty());

		gun.initScan(new String[0]);
		gun.switchOutputMode(new String[] {"1"});
		gun.openScan(new String[0]);
		gun.closeScan(new String[0]);
		gun.startDecode(new String[0]);
		gun.stopDecode(new String[0]);
		// Expected order: initScan itself opens the scanner and selects output mode 0, and
		// startDecode is preceded by a stopDecode.
		assertEquals(Arrays.asList("openScanner", "switchOutputMode 0", "switchOutputMode 1", "openScanner",
				"closeScanner", "stopDecode", "startDecode", "stopDecode"), told("ScanManager"));
	}
}
