/*
 * Sends a search to path search with type delivery. term comes after CategoryTask's parameters, so
 * the query runs type, category, the optional lat and lon, the filters, then term.
 */
package ru.alrafen.istudioshop.net.categories.delivery;

import android.app.Activity;

import java.util.Map;

import ru.alrafen.istudioshop.net.categories.CategoryTask;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategoryReceiver;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategoryResponse;

/**
 * Searches the goods of the category's shops for delivery.
 */
public class SearchDeliveryTask extends CategoryTask<ShopSearchCategoryResponse> {

    public SearchDeliveryTask(Activity activity, ShopSearchCategoryReceiver receiver, int loadingText, String term, Map<String, String> filters, String categoryId) {
        // The wait view is null, so onPreExecute starts no animation for a search.
        super(activity, null, receiver, ShopSearchCategoryResponse.class, "search", "delivery", categoryId, filters);
        addParam("term", term);
    }
}
