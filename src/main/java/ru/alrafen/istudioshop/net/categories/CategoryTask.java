package ru.alrafen.istudioshop.net.categories;

import android.content.Context;

import java.util.Map;

import igor.shutrov.LoadingView;
import ru.alrafen.istudioshop.net.GetTask;
import ru.alrafen.istudioshop.net.Receiver;
import ru.alrafen.istudioshop.net.map_address.AddressResponse;
import ru.alrafen.istudioshop.other.AlrafenModel;

/**
 * Asks the shop's server for a category's shops of one type (delivery or pickup), with the mode's
 * filters and, once the location is refined, the address's coordinates. A given wait view is
 * started as the task begins.
 */
public abstract class CategoryTask<T> extends GetTask<T> {

    private final LoadingView waitLoadingView;

    protected CategoryTask(Context context, LoadingView waitLoadingView, Receiver<T> receiver, Class<T> type, String path,
                           String shopType, String categoryId, Map<String, String> filters) {
        super(context, receiver, type, path);
        this.waitLoadingView = waitLoadingView;
        addParam("type", shopType);
        addParam("category", categoryId);
        if (AlrafenModel.getInstance().isLocationRefine()) {
            AddressResponse.MapShortAddress address = AlrafenModel.getInstance().getMapAddress();
            addParam("lat", address.getLat());
            addParam("lon", address.getLon());
        }
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            addParam(filter.getKey(), filter.getValue());
        }
    }

    @Override
    protected void onPreExecute() {
        if (waitLoadingView != null) {
            waitLoadingView.startLoadingAnimation();
        }
    }
}
