package ru.alrafen.istudioshop.net.categories;

import ru.alrafen.istudioshop.net.Receiver;
import ru.alrafen.istudioshop.ui.fragments.ShopCategoryFragment;

/**
 * Hands a category list to the fragment, or null when it could not be loaded.
 */
public class ShopCategoryReceiver<T extends ShopCategoryFragment> implements Receiver<ShopCategoryResponse> {

    private final T fragment;

    public ShopCategoryReceiver(T fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ShopCategoryResponse result) {
        fragment.setShopCategoryResponse(result);
    }

    @Override
    public void onFailure(String message) {
        fragment.setShopCategoryResponse(null);
    }
}
