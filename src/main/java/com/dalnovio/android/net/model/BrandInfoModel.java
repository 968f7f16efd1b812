package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;
import com.dalnovio.android.utils.UIUtil;

import java.util.Objects;

public class BrandInfoModel extends MyResponseModel<BrandInfoModel> implements Comparable{
    Integer tableId;
    String brandName;
    Integer companyId;
    String companyName;
    String contactPhone;
    String contactEmail;
    String logoFileName;
    String contactDesc;
    String brandDesc;
    String qrcodeFileName;
    /**
     * Boxed, so a missing key gives null, and unboxing it into a float would throw
     * NullPointerException.
     */
    Float tempOffset;
    private char headLetter;

    public BrandInfoModel(){}

    public BrandInfoModel(Integer tableId, String brandName, Integer companyId, String companyName,
                          String contactPhone, String contactEmail, String logoFileName,
                          String contactDesc, String brandDesc, String qrcodeFileName, Float tempOffset) {
        this.tableId = tableId;
        this.brandName = brandName;
        this.companyId = companyId;
        this.companyName = companyName;
        this.contactPhone = contactPhone;
        this.contactEmail = contactEmail;
        this.logoFileName = logoFileName;
        this.contactDesc = contactDesc;
        this.brandDesc = brandDesc;
        this.qrcodeFileName = qrcodeFileName;
        this.tempOffset = tempOffset;
        // Computed once here; later calls to setBrandName don't refresh it.
        this.headLetter = UIUtil.toPinYin(brandName);
    }

    public char getHeadLetter() {
        return headLetter;
    }

    public void setHeadLetter(char headLetter) {
        this.headLetter = headLetter;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    public void setLogoFileName(String logoFileName) {
        this.logoFileName = logoFileName;
    }

    public String getContactDesc() {
        return contactDesc;
    }

    public void setContactDesc(String contactDesc) {
        this.contactDesc = contactDesc;
    }

    public String getBrandDesc() {
        return brandDesc;
    }

    public void setBrandDesc(String brandDesc) {
        this.brandDesc = brandDesc;
    }

    public String getQrcodeFileName() {
        return qrcodeFileName;
    }

    public void setQrcodeFileName(String qrcodeFileName) {
        this.qrcodeFileName = qrcodeFileName;
    }

    public Float getTempOffset() {
        return tempOffset;
    }

    public void setTempOffset(Float tempOffset) {
        this.tempOffset = tempOffset;
    }

    /**
     * This is a raw Comparable, so any argument that is not a BrandInfoModel, null included,
     * throws ClassCastException rather than NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        if(!(o instanceof BrandInfoModel)){
            throw new ClassCastException();
        }
        BrandInfoModel model= (BrandInfoModel) o;
        // A ' ' head letter sorts ahead of every other letter, and two ' ' letters tie. Example: '
        // ' against 'A' returns -1, and 'A' against ' ' returns 1.
        if(this.getHeadLetter()==' '){
            if(model.getHeadLetter()==' '){
                return 0;
            }else{
                return -1;
            }
        }
        if(model.getHeadLetter()==' '){
            return 1;
        }
        // Otherwise plain char order applies. This 'B' against 'A' fails both checks and returns
        // 1; 'A' against 'B' returns -1. Equal letters return 0, so a stable sort such as
        // Collections.sort keeps brands that share a letter in their incoming order.
        if(model.getHeadLetter()>this.getHeadLetter()){
            return -1;
        }
        if(model.getHeadLetter()==this.getHeadLetter()){
            return 0;
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // BrandInfoModel.
        if (o == null || getClass() != o.getClass()) return false;
        BrandInfoModel model = (BrandInfoModel) o;
        // headLetter is left out, so two brands with equal data are equal even if only one had its
        // letter set.
        return Objects.equals(getTableId(), model.getTableId()) &&
                Objects.equals(getBrandName(), model.getBrandName()) &&
                Objects.equals(getCompanyId(), model.getCompanyId()) &&
                Objects.equals(getCompanyName(), model.getCompanyName()) &&
                Objects.equals(getContactPhone(), model.getContactPhone()) &&
                Objects.equals(getContactEmail(), model.getContactEmail()) &&
                Objects.equals(getLogoFileName(), model.getLogoFileName()) &&
                Objects.equals(getContactDesc(), model.getContactDesc()) &&
                Objects.equals(getBrandDesc(), model.getBrandDesc()) &&
                Objects.equals(getQrcodeFileName(), model.getQrcodeFileName()) &&
                Objects.equals(getTempOffset(), model.getTempOffset());
    }
}
