/*
 * Adapts the Receiver callbacks to any SearchCategoryResult, so the search task needs no knowledge
 * of who shows its answer.
 */
package ru.alrafen.istudioshop.net.categories;

import android.app.Activity;

import ru.alrafen.istudioshop.net.Receiver;

/**
 * Hands a search's shops to its result, or null when they could not be loaded.
 */
public class ShopSearchCategoryReceiver<T extends ShopSearchCategoryReceiver.SearchCategoryResult> implements Receiver<ShopSearchCategoryResponse> {

    /**
     * Implemented by whatever shows the search results; it is called from GetTask's onPostExecute,
     * on the UI thread.
     */
    public interface SearchCategoryResult {
        void setShopSearchCategoryResponse(ShopSearchCategoryResponse response);
    }

    private final T result;

    public ShopSearchCategoryReceiver(Activity activity, T result) {
        this.result = result;
    }

    @Override
    public void onSuccess(ShopSearchCategoryResponse response) {
        result.setShopSearchCategoryResponse(response);
    }

    @Override
    public void onFailure(String message) {
        // The message stops here. A search that found nothing still arrives as a response with an
        // empty array, so null means only that loading failed.
        result.setShopSearchCategoryResponse(null);
    }
}
