/*
 * Gson's form of the address lookup's answer. AlrafenModel keeps one MapShortAddress, and
 * CategoryTask sends its lat and lon once it is set.
 */
package ru.alrafen.istudioshop.net.map_address;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses near a point, nearest first.
 */
public class AddressResponse {

    /**
     * An answer without addresses keeps this empty list.
     */
    private List<MapShortAddress> addresses = new ArrayList<MapShortAddress>();

    public List<MapShortAddress> getAddresses() {
        return addresses;
    }

    public static class MapShortAddress {

        private String text;
        private double lat;
        private double lon;

        public String getText() {
            return text;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
