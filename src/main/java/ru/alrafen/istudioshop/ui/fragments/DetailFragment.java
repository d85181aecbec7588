package ru.alrafen.istudioshop.ui.fragments;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A screen's content that shows what its tasks have loaded.
 */
public abstract class DetailFragment extends SherlockFragment {

    public abstract void updateViews();
}
