/*
 * Every field has a getter and a setter, so a card's product name, short description, file name
 * and url can come from a reply or be assembled on the client.
 */
package com.dalnovio.android.net.model;

/**
 * What the product share card shows.
 */
public class ShareModel {
    String productName;
    String productSimpleDesc;
    String fileName;
    String url;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductSimpleDesc() {
        return productSimpleDesc;
    }

    public void setProductSimpleDesc(String productSimpleDesc) {
        this.productSimpleDesc = productSimpleDesc;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
