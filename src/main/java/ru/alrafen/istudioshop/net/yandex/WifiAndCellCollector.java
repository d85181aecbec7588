/*
 * Keeps the Wi-Fi scanner running and turns what the radios see into one network-location fix.
 * startCollect reschedules a scan on a Handler every 10 s until stopCollect. requestMyLocation
 * reads the latest scan results and GSM cells, POSTs them with the uuid as JSON to lbs_url, and
 * hands one LbsInfo to the listener. The two halves share only the system managers: the scans
 * refresh the results that a later request reads.
 */
package ru.alrafen.istudioshop.net.yandex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import ru.alrafen.istudioshop.R;

/**
 * Collects the Wi-Fi networks and GSM cells the device sees and asks the network-location server
 * (the setting lbs_url) where they are.
 */
public class WifiAndCellCollector {

    /**
     * Milliseconds between scans: 10000 gives one scan every 10 s.
     */
    private static final long SCAN_INTERVAL = 10000;

    private final LbsLocationListener listener;
    private final String uuid;
    private final String lbsUrl;
    private final WifiManager wifiManager;
    private final TelephonyManager telephonyManager;
    /**
     * Bound to the looper of the thread that builds the collector, which must have one. Scans run
     * and repost on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            // Reposting from inside run keeps the cycle going until removeCallbacks clears the
            // pending post.
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    /**
     * Gson's form of the server's answer. A non-null error takes precedence over the coordinates.
     */
    private static class Answer {
        String latitude;
        String longitude;
        String precision;
        String error;
    }

    public WifiAndCellCollector(Activity activity, LbsLocationListener listener, String uuid) {
        this.listener = listener;
        this.uuid = uuid;
        Context context = activity.getApplicationContext();
        lbsUrl = context.getString(R.string.lbs_url);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Scans for Wi-Fi networks now and every SCAN_INTERVAL until stopCollect.
     */
    public void startCollect() {
        // Removing first keeps a second startCollect from running two cycles side by side.
        handler.removeCallbacks(scan);
        // The first scan runs at once, on the caller's thread.
        scan.run();
    }

    public void stopCollect() {
        handler.removeCallbacks(scan);
    }

    /**
     * Sends what is seen to the server and tells the listener once, with the fix or the error.
     * It blocks: call it off the UI thread.
     */
    public void requestMyLocation() {
        LbsInfo info = new LbsInfo();
        try {
            JsonObject request = new JsonObject();
            request.addProperty("uuid", uuid);
            JsonArray wifi = new JsonArray();
            // Each network is sent as its BSSID and its signal level in dBm.
            for (ScanResult result : wifiManager.getScanResults()) {
                JsonObject network = new JsonObject();
                network.addProperty("mac", result.BSSID);
                network.addProperty("signal", result.level);
                wifi.add(network);
            }
            request.add("wifi", wifi);
            JsonArray cells = new JsonArray();
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            // getAllCellInfo may return null, which is read as no cells. Only GSM cells are sent;
            // other kinds are skipped.
            for (CellInfo cellInfo : cellInfos == null ? Collections.<CellInfo>emptyList() : cellInfos) {
                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    JsonObject cell = new JsonObject();
                    cell.addProperty("mcc", identity.getMcc());
                    cell.addProperty("mnc", identity.getMnc());
                    cell.addProperty("lac", identity.getLac());
                    cell.addProperty("cid", identity.getCid());
                    cells.add(cell);
                }
            }
            request.add("cells", cells);

            HttpURLConnection connection = (HttpURLConnection) new URL(lbsUrl).openConnection();
            // Requesting output makes HttpURLConnection send a POST instead of its default GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // On a non-200 status the error stream is parsed instead, so an error message in the
            // body still reaches the listener.
            Answer answer = new Gson().fromJson(new InputStreamReader(ok ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"), Answer.class);
            connection.disconnect();
            if (answer.error != null) {
                info.isError = true;
                info.errorMessage = answer.error;
            } else {
                info.lbsLatitude = answer.latitude;
                info.lbsLongtitude = answer.longitude;
                info.lbsPrecision = answer.precision;
            }
        } catch (Exception e) {
            // Any exception becomes an error carrying the exception's text: a failed connection,
            // or an empty body that leaves answer null. The listener is still called.
            info.isError = true;
            info.errorMessage = e.toString();
        }
        // Reached on every path, so the listener hears exactly once per call.
        listener.onLocationChange(info);
    }
}
