package com.selvezo.enurse.util;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public final class NfcUtils {

	private NfcUtils() {

	}

	/**
	 * The tag number of a discovered tag: its id (EXTRA_ID, else the id of EXTRA_TAG) as
	 * lower-case hex, the form beacon tag numbers take too. Null when the intent carries no id.
	 */
	public static String getTagNo(Intent intent) {
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				id = tag.getId();
			}
		}
		if (id == null || id.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(id.length * 2);
		for (byte b : id) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
