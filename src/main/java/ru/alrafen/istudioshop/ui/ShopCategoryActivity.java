package ru.alrafen.istudioshop.ui;

import android.os.Bundle;

import ru.alrafen.istudioshop.ui.fragments.ShopCategoryFragment;

/**
 * Shows the shops of the category in the extra "category" for the extra "mode" (0 delivery, else
 * pickup).
 */
public class ShopCategoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("category", getIntent().getSerializableExtra("category"));
            arguments.putInt("mode", getIntent().getIntExtra("mode", 0));
            ShopCategoryFragment fragment = new ShopCategoryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
