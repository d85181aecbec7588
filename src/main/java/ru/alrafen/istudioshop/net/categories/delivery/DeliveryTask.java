/*
 * Fixes a category request to path catalogs and type delivery. The fragment's activity and wait
 * view, and the caller's filters, pass to CategoryTask.
 */
package ru.alrafen.istudioshop.net.categories.delivery;

import java.util.Map;

import ru.alrafen.istudioshop.net.categories.Category;
import ru.alrafen.istudioshop.net.categories.CategoryTask;
import ru.alrafen.istudioshop.net.categories.ShopCategoryReceiver;
import ru.alrafen.istudioshop.net.categories.ShopCategoryResponse;
import ru.alrafen.istudioshop.ui.fragments.ShopCategoryFragment;

/**
 * Loads the category's shops for delivery. loadingText is unused: the fragment's wait view shows instead.
 */
public class DeliveryTask extends CategoryTask<ShopCategoryResponse> {

    public DeliveryTask(ShopCategoryFragment fragment, ShopCategoryReceiver receiver, int loadingText, Category category, Map<String, String> filters) {
        // The long id becomes text, so id 1 is sent as category=1. getActivity() must not be null
        // here, so build the task while the fragment is attached.
        super(fragment.getActivity(), fragment.getWaitLoadingView(), receiver, ShopCategoryResponse.class, "catalogs", "delivery", category.getId() + "", filters);
    }
}
