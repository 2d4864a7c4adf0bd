package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' AdRequest (legacy API): the test devices and network extras of
 * one ad request, and the load error codes. The stand-in ads only log what a request carried.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * No getters here, unlike the library's getNetworkExtrasBundle and isTestDevice.
     */
    private final List<String> _testDevices;
    private final Map<String, Bundle> _networkExtras;

    private AdRequest(Builder builder) {
        _testDevices = new ArrayList<>(builder._testDevices);
        _networkExtras = new HashMap<>(builder._networkExtras);
    }

    @Override
    public String toString() {
        return "AdRequest{testDevices=" + _testDevices + ", networkExtras=" + _networkExtras.keySet() + "}";
    }

    public static class Builder {
        private final List<String> _testDevices = new ArrayList<>();
        private final Map<String, Bundle> _networkExtras = new HashMap<>();

        public Builder() { }

        public Builder addTestDevice(String deviceId) {
            _testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            _networkExtras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
