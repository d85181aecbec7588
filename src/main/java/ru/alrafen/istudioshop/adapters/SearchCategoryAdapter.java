/*
 * Adds a goods count to each row, on top of the name, info and click that CategoryAdapter binds.
 * The layout must also hold countTextView.
 */
package ru.alrafen.istudioshop.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.alrafen.istudioshop.R;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategory;

/**
 * A shop's row that also counts its goods that match the search.
 */
public abstract class SearchCategoryAdapter extends CategoryAdapter {

    public SearchCategoryAdapter(Fragment fragment, int layoutId, ShopSearchCategory[] shops) {
        super(fragment, layoutId, shops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The cast holds because only ShopSearchCategory arrays reach the base. A count of 2 is
        // formatted by goods_found into the count text.
        int count = ((ShopSearchCategory) getItem(position)).getCount();
        ((TextView) view.findViewById(R.id.countTextView)).setText(getContext().getString(R.string.goods_found, count));
        return view;
    }
}
