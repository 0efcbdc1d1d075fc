/*
 * Cordova plugin that gathers device facts and returns them as one JSON object with two parts.
 * platformData holds battery percent, language, country, a screen-size class and storage totals
 * under short keys. other holds carrier details. The application context is captured at
 * initialisation and used by the battery and carrier lookups. The reply is sent from a finally
 * block, so the caller always gets a success callback; if a lookup throws, the fields filled
 * before it stay and the later ones are missing.
 */
package com.elnotra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class ICPlatformData extends CordovaPlugin {
    /**
     * Set once in pluginInitialize and read by getBatteryPercent and getCarrierInfo.
     */
    private Context appContext;

    @Override
    public void pluginInitialize() {
        this.appContext = this.webView.getContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // This is the only handled action; any other returns false, which Cordova reports as an
        // invalid action.
        if (action.equals("getPlatformData")) {
            sendPlatformData(callbackContext);
            return true;
        }
        return false;
    }

    private void sendPlatformData(CallbackContext callbackContext) {
        JSONObject platformData = new JSONObject();
        JSONObject other = new JSONObject();
        JSONObject results = new JSONObject();

        try {
            // The nested objects are attached before they are filled. JSONObject keeps references,
            // so later puts still show up in results.
            results.put("platformData", platformData);
            results.put("other", other);

            // Storage
            Map<String, Long> storageStats = getStorageStats();

            // Carrier
            other.put("carrier", getCarrierInfo());

            // Device
            platformData.put("BP", getBatteryPercent());
            // The ISO language code (such as en) and country code (such as US) come from the
            // default locale; the country is empty when the locale has none.
            platformData.put("LL", Locale.getDefault().getLanguage());
            platformData.put("LO", Locale.getDefault().getCountry());
            // 1 means a phone-sized screen and 2 a tablet-sized one, as decided in getScreenType.
            platformData.put("FF", getScreenType());

            // Storage
            platformData.put("ST", storageStats.get("total"));
            // All storage values are bytes. ST always equals SU plus SA, because used is derived
            // as total minus free on each volume.
            platformData.put("SU", storageStats.get("used"));
            platformData.put("SA", storageStats.get("available"));
        } catch (Exception e) {
            Log.e("ICPlatformData", "Exception in getPlatformData. " + e.getMessage());
        } finally {
            callbackContext.success(results);
        }
    }

    private int getBatteryPercent() {
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        Intent batteryStatus = this.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The percent is truncated integer math: level 37 on scale 50 gives 3700 / 50 = 74.
        return level * 100 / scale;
    }

    private int getScreenType() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Inches come from pixels over dots per inch, e.g. 1080 px / 400 dpi = 2.7 in.
        double screenWidthInches = (double) displayMetrics.widthPixels / displayMetrics.xdpi;
        double screenHeightInches = (double) displayMetrics.heightPixels / displayMetrics.ydpi;
        // The value is width times height in inches, so 2.7 by 5.4 gives 14.58.
        double diagonalInches = screenWidthInches * screenHeightInches;
        // Above 20 counts as a tablet: 14.58 gives 1, while 6.0 by 9.6 = 57.6 gives 2.
        boolean isTablet = diagonalInches > 20.0;
        return isTablet ? 2 : 1;
    }

    private Map<String, Long> getStorageStats() {
        // The internal figures come from the data partition.
        File internalStorage = Environment.getDataDirectory();
        File externalStorage = Environment.getExternalStorageDirectory();
        boolean isExternalStorageEmulated = Environment.isExternalStorageEmulated();

        StatFs internalStatFs = new StatFs(internalStorage.getPath());
        long internal_bytes_total = internalStatFs.getTotalBytes();
        long internal_bytes_free = internalStatFs.getFreeBytes();
        // Used is total minus free, e.g. 64 GB total with 20 GB free gives 44 GB used.
        long internal_bytes_used = internal_bytes_total - internal_bytes_free;

        long external_bytes_total = 0;
        long external_bytes_free = 0;
        long external_bytes_used = 0;

        // Emulated external storage lives on the internal partition, so only physical external
        // storage is added, which avoids counting the same space twice.
        if (!isExternalStorageEmulated) {
            // External Storage. A physical removable "sdcard", etc
            StatFs externalStatFs = new StatFs(externalStorage.getPath());
            external_bytes_total = externalStatFs.getTotalBytes();
            external_bytes_free = externalStatFs.getFreeBytes();
            external_bytes_used = external_bytes_total - external_bytes_free;
        }

        // External values stay zero unless the physical-storage branch above set them.
        Map<String, Long> storageStats = new HashMap<String, Long>();
        storageStats.put("total", internal_bytes_total + external_bytes_total);
        storageStats.put("available", internal_bytes_free + external_bytes_free);
        storageStats.put("used", internal_bytes_used + external_bytes_used);

        return storageStats;
    }

    private JSONObject getCarrierInfo() {
        JSONObject carrierInfo = new JSONObject();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.appContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                String networkOperatorName = telephonyManager.getNetworkOperatorName();
                boolean hasNetworkOperatorName = networkOperatorName != null && !networkOperatorName.isEmpty();
                String networkOperator = telephonyManager.getNetworkOperator();
                boolean hasNetworkOperator = networkOperator != null && !networkOperator.isEmpty();
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                boolean hasNetworkCountryIso = networkCountryIso != null && !networkCountryIso.isEmpty();

                // All three values must be non-empty or nothing is written, so callers see either
                // all four keys or none.
                if (hasNetworkOperatorName && hasNetworkOperator && hasNetworkCountryIso) {
                    carrierInfo.put("carrierName", networkOperatorName);
                    // The operator string is MCC followed by MNC: the first three digits are the
                    // country code and the rest the network code, so 310260 gives 310 and 260.
                    carrierInfo.put("countryCode", networkOperator.substring(0, 3));
                    carrierInfo.put("networkCode", networkOperator.substring(3));
                    carrierInfo.put("countryISO", networkCountryIso);
                }
            }
        } catch (Exception e) {
            // leave the carrier info empty on failure
        }

        return carrierInfo;
    }
}
