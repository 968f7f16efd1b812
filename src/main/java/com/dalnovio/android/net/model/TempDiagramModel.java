/*
 * Holds one day's body-temperature reading as three raw strings. It is also a response type whose
 * payload is a list of these same objects, and callers read that list through getDatas, which
 * never returns null.
 */
package com.dalnovio.android.net.model;

import com.dalnovio.android.net.MyResponseModel;

import java.util.ArrayList;
import java.util.List;

public class TempDiagramModel extends MyResponseModel<List<TempDiagramModel>>{

  private String bodytemperature;
  private String recordDate;
  private String dayStatus;

  public void setBodytemperature(String bodytemperature){
    this.bodytemperature = bodytemperature;
  }
  public void setRecordDate(String recordDate){
    this.recordDate = recordDate;
  }
  public void setDayStatus(String dayStatus){
    this.dayStatus = dayStatus;
  }
  public String getBodytemperature(){
    return this.bodytemperature;
  }
  public String getRecordDate(){
    return this.recordDate;
  }
  public String getDayStatus(){
    return this.dayStatus;
  }

  /**
   * When the parent holds no list, a fresh empty ArrayList is built on every call, so anything
   * added to that list is not kept.
   */
  @Override
  public List<TempDiagramModel> getDatas(){
    List<TempDiagramModel> datas = super.getDatas();
    return datas != null? datas : new ArrayList<>();
  }
}
