package ru.alrafen.istudioshop.net.map_address;

import android.app.Activity;

import ru.alrafen.istudioshop.net.GetTask;

/**
 * Looks up the addresses near a point. loadingText is unused: nothing is shown while it loads.
 */
public class AddressTask extends GetTask<AddressResponse> {

    public AddressTask(Activity activity, AddressReceiver receiver, int loadingText, double lat, double lon) {
        super(activity, receiver, AddressResponse.class, "address");
        addParam("lat", lat);
        addParam("lon", lon);
    }
}
