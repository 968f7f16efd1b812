/*
 * Carries one day's period record: temperature, weight, body status, memo, day status and ovuWay,
 * all stored as strings just as received. No parsing or units are applied here. It doubles as the
 * response type whose payload is a list of these records. getDatas turns a missing list into an
 * empty one, so callers can iterate without a null check.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.ArrayList;
import java.util.List;

public class UserPeriodInfoModel extends MyResponseModel<List<UserPeriodInfoModel>>{

  /**
   * Temperature here and weight below are strings, not numbers, so any numeric formatting or
   * comparison is left to callers.
   */
  private String bodyTemperatureStr;
  private String bodyStatus;
  private String recordDate;
  private String memo;
  private String dayStatus;
  private String weightStr;
  private String ovuWay;

  /**
   * A null from the parent yields a new empty ArrayList on each call, so items added to it are not
   * stored anywhere.
   */
  @Override
  public List<UserPeriodInfoModel> getDatas(){
    List<UserPeriodInfoModel> datas = super.getDatas();
    return datas != null? datas : new ArrayList<>();
  }

  public void setBodyTemperatureStr(String bodyTemperatureStr){
    this.bodyTemperatureStr = bodyTemperatureStr;
  }
  public void setBodyStatus(String bodyStatus){
    this.bodyStatus = bodyStatus;
  }
  public void setRecordDate(String recordDate){
    this.recordDate = recordDate;
  }
  public void setMemo(String memo){
    this.memo = memo;
  }
  public void setDayStatus(String dayStatus){
    this.dayStatus = dayStatus;
  }
  public void setWeightStr(String weightStr){
    this.weightStr = weightStr;
  }
  public void setOvuWay(String ovuWay){
    this.ovuWay = ovuWay;
  }
  public String getBodyTemperatureStr(){
    return this.bodyTemperatureStr;
  }
  public String getBodyStatus(){
    return this.bodyStatus;
  }
  public String getRecordDate(){
    return this.recordDate;
  }
  public String getMemo(){
    return this.memo;
  }
  public String getDayStatus(){
    return this.dayStatus;
  }
  public String getWeightStr(){
    return this.weightStr;
  }
  public String getOvuWay(){
    return this.ovuWay;
  }
}
