/*
 * Builds a single-line EditText in onCreate and makes it the action bar's custom view. On every
 * text change it passes the whole current text to each registered SearchCategoryListener, in
 * registration order. Fragments subscribe and unsubscribe through the add and remove methods.
 * getSearchCategoryText reads the field and needs onCreate to have run.
 */
package ru.alrafen.istudioshop.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.alrafen.istudioshop.R;

/**
 * An activity with a search field in its action bar, which tells every listener each new text.
 */
public class BaseActivity extends SherlockFragmentActivity {

    public interface SearchCategoryListener {
        void search(String text);
    }

    /**
     * Being a list, it lets a listener added twice hear each change twice, and remove drops only
     * one copy.
     */
    private final List<SearchCategoryListener> searchCategoryListeners = new ArrayList<SearchCategoryListener>();
    private EditText searchEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEditText = new EditText(this);
        searchEditText.setSingleLine();
        searchEditText.setHint(R.string.search_hint);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires for every edit, including setText and clearing. Typing "ros" sends
                // "r", "ro", then "ros", and clearing sends "".
                for (SearchCategoryListener listener : searchCategoryListeners) {
                    listener.search(s.toString());
                }
            }
        });
        getSupportActionBar().setCustomView(searchEditText);
        // Without this flag the action bar does not draw the custom view.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    public void addSearchCategoryListener(SearchCategoryListener listener) {
        searchCategoryListeners.add(listener);
    }

    public void removeSearchCategoryListener(SearchCategoryListener listener) {
        searchCategoryListeners.remove(listener);
    }

    public String getSearchCategoryText() {
        return searchEditText.getText().toString();
    }
}
