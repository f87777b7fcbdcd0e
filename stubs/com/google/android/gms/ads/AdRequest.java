// Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: only the members the app uses.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    /** The code a request gets when no ad is there for it. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> m_testDevices;

    private AdRequest(List<String> testDevices) {
        m_testDevices = testDevices;
    }

    public static final class Builder {
        private final List<String> m_testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            m_testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(m_testDevices);
        }
    }
}
