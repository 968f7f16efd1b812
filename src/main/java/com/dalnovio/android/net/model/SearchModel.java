/*
 * All fields have getters only, so they come from the reply; which of name, desc, logo and
 * companyName a screen shows can depend on type.
 */
package com.dalnovio.android.net.model;

/**
 * One search hit: type 1 is a product, 2 a brand.
 */
public class SearchModel {
    int type;
    int tableid;
    String name;
    String desc;
    String logo;
    String companyName;

    public int getType() {
        return type;
    }

    public int getTableid() {
        return tableid;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }

    public String getCompanyName() {
        return companyName;
    }
}
