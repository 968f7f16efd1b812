/*
 * Describes one company by its name, description, photo and logo, and lists the brands under it as
 * BrandInfoModel items.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.List;

public class CompanyInfoModel extends MyResponseModel<CompanyInfoModel> {
    List<BrandInfoModel> brands;
    String companyDesc;
    String companyPhoto;
    String name;
    String companyLogo;

    public List<BrandInfoModel> getBrands() {
        return brands;
    }

    public void setBrands(List<BrandInfoModel> brands) {
        this.brands = brands;
    }

    public String getCompanyDesc() {
        return companyDesc;
    }

    public void setCompanyDesc(String companyDesc) {
        this.companyDesc = companyDesc;
    }

    public String getCompanyPhoto() {
        return companyPhoto;
    }

    public void setCompanyPhoto(String companyPhoto) {
        this.companyPhoto = companyPhoto;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }
}
