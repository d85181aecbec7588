/*
 * A category kept as its numeric id only; Serializable so it can pass as an intent extra or
 * fragment argument.
 */
package ru.alrafen.istudioshop.net.categories;

import java.io.Serializable;

public class Category implements Serializable {

    private long id;

    public Category(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
