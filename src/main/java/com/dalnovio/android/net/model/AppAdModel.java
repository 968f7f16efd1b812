package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

/**
 * Groups three sets of ProductPhotoModel entries from one response: two lists, ads0 and ads2, and
 * a single ad1. Any slot whose key is absent stays null, so callers must check each one before
 * use.
 */
public class AppAdModel extends MyResponseModel<AppAdModel> {
    List<ProductPhotoModel> ads0;
    ProductPhotoModel ad1;
    List<ProductPhotoModel> ads2;

    public List<ProductPhotoModel> getAds0() {
        return ads0;
    }

    public void setAds0(List<ProductPhotoModel> ads0) {
        this.ads0 = ads0;
    }

    public ProductPhotoModel getAd1() {
        return ad1;
    }

    public void setAd1(ProductPhotoModel ad1) {
        this.ad1 = ad1;
    }

    public List<ProductPhotoModel> getAds2() {
        return ads2;
    }

    public void setAds2(List<ProductPhotoModel> ads2) {
        this.ads2 = ads2;
    }
}
