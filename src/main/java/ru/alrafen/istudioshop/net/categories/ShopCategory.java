package ru.alrafen.istudioshop.net.categories;

/**
 * A shop of a category: its id (sid), name and one line of information.
 */
public class ShopCategory {

    private String sid;
    private String name;
    private String info;

    public String getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}
