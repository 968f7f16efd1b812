/*
 * Gathers a product's company, brand, product info and photos, and extends MyResponseModel typed
 * with itself, so the payload is another ProductDetailModel. Four of the getters substitute an
 * empty object or list for a null field, so callers can skip null checks there. getBrandInfoEntity
 * and getProductPhotoCover return their fields as is and may give null.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailModel extends MyResponseModel<ProductDetailModel> {
    CompanyInfoModel companyInfoEntity;
    BrandInfoModel brandInfoEntity;
    ProductInfoModel productInfoEntity;
    ProductPhotoModel productPhotoCover;
    List<ProductPhotoModel> productPhotoHs;
    List<ProductPhotoModel> productPhotoVs;

    public BrandInfoModel getBrandInfoEntity() {
        return brandInfoEntity;
    }

    public void setBrandInfoEntity(BrandInfoModel brandInfoEntity) {
        this.brandInfoEntity = brandInfoEntity;
    }

    public CompanyInfoModel getCompanyInfoEntity() {
        // The fallback is a new object on each call and is not stored, so setting values on it
        // changes nothing here; setCompanyInfoEntity is what stores a value.
        if (companyInfoEntity==null){
            return new CompanyInfoModel();
        }
        return companyInfoEntity;
    }

    public void setCompanyInfoEntity(CompanyInfoModel companyInfoEntity) {
        this.companyInfoEntity = companyInfoEntity;
    }

    public ProductInfoModel getProductInfoEntity() {
        if (productInfoEntity==null){
            return new ProductInfoModel();
        }
        return productInfoEntity;
    }

    public void setProductInfoEntity(ProductInfoModel productInfoEntity) {
        this.productInfoEntity = productInfoEntity;
    }

    public ProductPhotoModel getProductPhotoCover() {
        return productPhotoCover;
    }

    public void setProductPhotoCover(ProductPhotoModel productPhotoCover) {
        this.productPhotoCover = productPhotoCover;
    }

    /**
     * The Hs and Vs lists follow the same rule: an empty ArrayList is returned but not kept, so
     * anything added to it is lost.
     */
    public List<ProductPhotoModel> getProductPhotoHs() {
        if (productPhotoHs==null){
            return new ArrayList<ProductPhotoModel>();
        }
        return productPhotoHs;
    }

    public void setProductPhotoHs(List<ProductPhotoModel> productPhotoHs) {
        this.productPhotoHs = productPhotoHs;
    }

    public List<ProductPhotoModel> getProductPhotoVs() {
        if (productPhotoVs==null){
            return new ArrayList<ProductPhotoModel>();
        }
        return productPhotoVs;
    }

    public void setProductPhotoVs(List<ProductPhotoModel> productPhotoVs) {
        this.productPhotoVs = productPhotoVs;
    }
}
