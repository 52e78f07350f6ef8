/*
 * Decides whether the device is in a GDPR country: it takes a two-letter country code from the
 * SIM, or from the default locale when the SIM gives none, and looks it up in a fixed set.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class GdprRegion {

	// EU member states, the other EEA states (Iceland, Liechtenstein, Norway) and the United Kingdom
	private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
			"IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
			"IS", "LI", "NO",
			"GB"));

	private GdprRegion() {
	}

	/**
	 * Whether GDPR applies to this device, judged by its country: the SIM's if there is one,
	 * else the default locale's.
	 */
	public static boolean isConsentRequired(Context context) {
		String country = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			country = telephonyManager.getSimCountryIso();
		}
		// The locale is used both when there is no telephony service and when the SIM reports an
		// empty country, for example on a device without a SIM.
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry();
		}
		// SIM codes come in lower case, so "de" becomes "DE" and matches; a locale with no country
		// gives "", which matches nothing, so the result is false.
		return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
	}

}
