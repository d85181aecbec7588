/*
 * Gson fills catalogs with search hits; an answer lacking the key keeps the empty array.
 */
package ru.alrafen.istudioshop.net.categories;

public class ShopSearchCategoryResponse {

    private ShopSearchCategory[] catalogs = new ShopSearchCategory[0];

    public ShopSearchCategory[] getCatalogs() {
        return catalogs;
    }
}
