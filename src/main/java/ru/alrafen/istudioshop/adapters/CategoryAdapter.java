/*
 * Extends ArrayAdapter so the ListView asks getView for each row. Subclasses supply openShop, and
 * SearchCategoryAdapter builds on getView to add a count. The layout passed in must hold
 * nameTextView and infoTextView.
 */
package ru.alrafen.istudioshop.adapters;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.alrafen.istudioshop.R;
import ru.alrafen.istudioshop.net.categories.ShopCategory;

/**
 * One row per shop, with its name and information; tapping a row opens the shop. No shops (null) is no
 * rows.
 */
public abstract class CategoryAdapter extends ArrayAdapter<ShopCategory> {

    private final int layoutId;

    public CategoryAdapter(Fragment fragment, int layoutId, ShopCategory[] shops) {
        super(fragment.getActivity(), layoutId, shops == null ? new ShopCategory[0] : shops);
        this.layoutId = layoutId;
    }

    public abstract void openShop(String sid);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound as it is. Otherwise the layout is inflated without attaching
        // it, since the ListView attaches rows itself.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        final ShopCategory shop = getItem(position);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(shop.getName());
        ((TextView) view.findViewById(R.id.infoTextView)).setText(shop.getInfo());
        // The listener is replaced on each bind, so a recycled row opens the shop now at its
        // position, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShop(shop.getSid());
            }
        });
        return view;
    }
}
