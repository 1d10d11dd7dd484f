/*
 * Robolectric tests start NFCActivity through its full setup with an intent that carries a mock
 * tag, then check which engine activity it launches and how it ends when back is pressed. Tag and
 * tech discoveries should both launch the engine with the tag id as upper-case hex, and an NDEF
 * discovery should launch nothing.
 */
package com.albetra.mubea.mes.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {

	/**
	 * The id bytes 04 A1 B2 0C should come out as "04A1B20C". Each of the one tech entry and its
	 * empty extras bundle lines up with the other by index. The activity is returned after create,
	 * start and resume have all run.
	 */
	private static NFCActivity hold(String action) {
		Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, 0x0C}, new int[] {1},
				new Bundle[] {new Bundle()}, 0);
		Intent intent = new Intent(action);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		return Robolectric.buildActivity(NFCActivity.class, intent).setup().get();
	}

	@Test
	public void tagIdOpensTheEngine() {
		for (String action : new String[] {NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED}) {
			Intent started = shadowOf(hold(action)).getNextStartedActivity();
			assertEquals("com.albetra.mubea.itp", started.getComponent().getPackageName());
			assertEquals("org.zywx.wbpalmstar.engine.EBrowserActivity", started.getComponent().getClassName());
			assertEquals("04A1B20C", started.getStringExtra("NFC_TAG"));
		}
		// An NDEF intent carries the same tag, yet nothing should be started.
		assertNull(shadowOf(hold(NfcAdapter.ACTION_NDEF_DISCOVERED)).getNextStartedActivity());
	}

	@Test
	public void backKeyCancelsAndFinishes() {
		NFCActivity activity = hold(NfcAdapter.ACTION_TAG_DISCOVERED);
		// A whole back press is dispatched, down then up. The result is expected to be cancelled
		// and to hand back an intent that keeps the action the activity was started with.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, shadowOf(activity).getResultIntent().getAction());
		assertTrue(activity.isFinishing());
	}
}
