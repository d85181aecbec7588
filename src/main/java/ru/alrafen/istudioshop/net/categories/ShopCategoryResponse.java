/*
 * Gson fills catalogs; an answer lacking that key keeps the empty array.
 */
package ru.alrafen.istudioshop.net.categories;

public class ShopCategoryResponse {

    private ShopCategory[] catalogs = new ShopCategory[0];

    public ShopCategory[] getCatalogs() {
        return catalogs;
    }
}
