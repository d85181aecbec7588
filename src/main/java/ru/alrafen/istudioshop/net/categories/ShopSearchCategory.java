package ru.alrafen.istudioshop.net.categories;

/**
 * A shop found by a search, with the count of its goods that match.
 */
public class ShopSearchCategory extends ShopCategory {

    private int count;

    public int getCount() {
        return count;
    }
}
