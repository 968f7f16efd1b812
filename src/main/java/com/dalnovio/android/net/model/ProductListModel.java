/*
 * Carries a list of products and a list of sell types, and extends MyResponseModel typed with
 * itself, so the payload is another ProductListModel.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class ProductListModel extends MyResponseModel<ProductListModel> {
    List<ProductInfoModel> productInfos;
    List<SellType> sellTypes;
    /**
     * A static nested type that holds a sell type code with its name and sub-name, all stored as
     * strings.
     */
    public static class SellType {
        String sellType;
        String sellTypeName;
        String sellTypeSubName;

        public String getSellType() {
            return sellType;
        }

        public void setSellType(String sellType) {
            this.sellType = sellType;
        }

        public String getSellTypeName() {
            return sellTypeName;
        }

        public void setSellTypeName(String sellTypeName) {
            this.sellTypeName = sellTypeName;
        }

        public String getSellTypeSubName() {
            return sellTypeSubName;
        }

        public void setSellTypeSubName(String sellTypeSubName) {
            this.sellTypeSubName = sellTypeSubName;
        }
    }

    /**
     * Unlike the getters in ProductDetailModel, these getters supply no default, so either list is
     * null if it was never set.
     */
    public List<ProductInfoModel> getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(List<ProductInfoModel> productInfos) {
        this.productInfos = productInfos;
    }

    public List<SellType> getSellTypes() {
        return sellTypes;
    }

    public void setSellTypes(List<SellType> sellTypes) {
        this.sellTypes = sellTypes;
    }
}
