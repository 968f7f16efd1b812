/*
 * Describes one version record: text fields for version strings, dates, download URL, title and
 * description, plus int and boolean fields for type, creator, updater, tenant, table id and
 * status. Unlike the list models, its payload type is VersionModel itself, so a response carries a
 * single record rather than a list. No getDatas override stands in for a null payload. Every field
 * is plain mutable state with a matching setter and getter and no checks.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

public class VersionModel extends MyResponseModel<VersionModel>{

  /**
   * Both dates are kept as unparsed strings, so ordering or comparing them is up to callers.
   */
  private String updateDate;
  /**
   * Two separate version strings are held; which one a caller compares against is decided outside
   * this class.
   */
  private String productionVersion;
  private String checkVersion;
  private String insertDate;
  private String downloadUrl;
  private String description;
  private String title;
  /**
   * Primitive fields stay at 0 or false until a setter runs, so an absent value cannot be told
   * apart from a real zero or false.
   */
  private int type;
  private int createBy;
  private boolean deleted;
  private int updateBy;
  private int tenantId;
  private int tableId;
  private int status;

  public void setUpdateDate(String updateDate){
    this.updateDate = updateDate;
  }
  public void setProductionVersion(String productionVersion){
    this.productionVersion = productionVersion;
  }
  public void setCheckVersion(String checkVersion){
    this.checkVersion = checkVersion;
  }
  public void setInsertDate(String insertDate){
    this.insertDate = insertDate;
  }
  public void setDownloadUrl(String downloadUrl){
    this.downloadUrl = downloadUrl;
  }
  public void setDescription(String description){
    this.description = description;
  }
  public void setTitle(String title){
    this.title = title;
  }
  public void setType(int type){
    this.type = type;
  }
  public void setCreateBy(int createBy){
    this.createBy = createBy;
  }
  public void setDeleted(boolean deleted){
    this.deleted = deleted;
  }
  public void setUpdateBy(int updateBy){
    this.updateBy = updateBy;
  }
  public void setTenantId(int tenantId){
    this.tenantId = tenantId;
  }
  public void setTableId(int tableId){
    this.tableId = tableId;
  }
  public void setStatus(int status){
    this.status = status;
  }
  public String getUpdateDate(){
    return this.updateDate;
  }
  public String getProductionVersion(){
    return this.productionVersion;
  }
  public String getCheckVersion(){
    return this.checkVersion;
  }
  public String getInsertDate(){
    return this.insertDate;
  }
  public String getDownloadUrl(){
    return this.downloadUrl;
  }
  public String getDescription(){
    return this.description;
  }
  public String getTitle(){
    return this.title;
  }
  public int getType(){
    return this.type;
  }
  public int getCreateBy(){
    return this.createBy;
  }
  public boolean isDeleted(){
    return this.deleted;
  }
  public int getUpdateBy(){
    return this.updateBy;
  }
  public int getTenantId(){
    return this.tenantId;
  }
  public int getTableId(){
    return this.tableId;
  }
  public int getStatus(){
    return this.status;
  }
}
