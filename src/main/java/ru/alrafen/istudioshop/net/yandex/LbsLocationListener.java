/*
 * Receives each requestMyLocation result, on the thread that made the call.
 */
package ru.alrafen.istudioshop.net.yandex;

public interface LbsLocationListener {

    void onLocationChange(LbsInfo lbsInfo);
}
