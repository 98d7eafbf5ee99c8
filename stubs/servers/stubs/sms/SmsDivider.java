/*
 * Stand-in for the phone's SMS service where Robolectric has none: a shadow of SmsManager that
 * keeps Robolectric's recording of sent messages and splits a text into SMS parts itself
 * (160 characters in one part, else parts of 153; for text outside 7-bit ASCII 70, else 67),
 * which SmsManager.divideMessage otherwise asks the missing service for. Use it with
 * @Config(shadows = SmsDivider.class) on the test class (SmsManager.getDefault() is made once per
 * sandbox).
 */
package stubs.sms;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class SmsDivider extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		boolean ascii = text.chars().allMatch(c -> c < 128);
		int single = ascii ? 160 : 70;
		int part = ascii ? 153 : 67;
		ArrayList<String> parts = new ArrayList<>();
		if (text.length() <= single) {
			parts.add(text);
			return parts;
		}
		for (int i = 0; i < text.length(); i += part) {
			parts.add(text.substring(i, Math.min(text.length(), i + part)));
		}
		return parts;
	}
}
