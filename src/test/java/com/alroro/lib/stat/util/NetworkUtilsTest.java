/*
 * Checks the fallback order of NetworkUtils.getCountryCode: the SIM's country first, then the
 * network's, then the default locale's, always in upper case.
 */
package com.alroro.lib.stat.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUtilsTest {

    @Test
    public void countryCodeIsTheSimsElseTheNetworksElseTheLocales() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow lets the test set the SIM and network country values that getCountryCode
        // reads.
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // This is the last fallback; Japan gives JP.
        Locale.setDefault(Locale.JAPAN);

        telephony.setSimCountryIso("de");
        telephony.setNetworkCountryIso("fr");
        assertEquals("DE", NetworkUtils.getCountryCode(context));

        // An empty SIM value counts as none, so the network's fr gives FR.
        telephony.setSimCountryIso("");
        assertEquals("FR", NetworkUtils.getCountryCode(context));

        // With both values empty, the country comes from the default locale.
        telephony.setNetworkCountryIso("");
        assertEquals("JP", NetworkUtils.getCountryCode(context));
    }
}
