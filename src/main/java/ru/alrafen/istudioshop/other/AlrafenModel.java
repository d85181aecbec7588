package ru.alrafen.istudioshop.other;

import java.util.HashMap;
import java.util.Map;

import ru.alrafen.istudioshop.net.map_address.AddressResponse;

/**
 * The app's state: the user's address once the location is refined, whether the location settings
 * are still to be offered, and the request filters of each mode (0 delivery, else pickup).
 */
public class AlrafenModel {

    private static final AlrafenModel instance = new AlrafenModel();

    private boolean needShowLocationSettings = true;
    private AddressResponse.MapShortAddress address;
    private final Map<String, String> deliveryFilters = new HashMap<String, String>();
    private final Map<String, String> pickupFilters = new HashMap<String, String>();

    public static AlrafenModel getInstance() {
        return instance;
    }

    public boolean isNeedShowLocationSettings() {
        return needShowLocationSettings;
    }

    public void setNeedShowLocationSettings(boolean needShowLocationSettings) {
        this.needShowLocationSettings = needShowLocationSettings;
    }

    public void setAddress(AddressResponse.MapShortAddress address) {
        this.address = address;
    }

    public AddressResponse.MapShortAddress getMapAddress() {
        return address;
    }

    public String getAddress() {
        return address == null ? null : address.getText();
    }

    public boolean isLocationRefine() {
        return address != null;
    }

    public boolean isNotRefineLocation() {
        return !isLocationRefine();
    }

    public Map<String, String> getFiltersFor(int mode) {
        return mode == 0 ? deliveryFilters : pickupFilters;
    }
}
