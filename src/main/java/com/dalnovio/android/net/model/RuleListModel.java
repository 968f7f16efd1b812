/*
 * Describes a list response for timed device rules, with its own code, msg and datas fields rather
 * than using MyResponseModel. Each DatasBean carries the same eleven settings as EditRuleModel
 * plus an isSelect flag. No method here converts between the two classes, so adding a setting to
 * one does not add it to the other. getDatas returns the field as is and may be null.
 */
package com.dalnovio.android.net.model;

import java.util.List;

public class RuleListModel {

    /**
     * code and msg are stored as received; nothing here checks code before datas is used.
     */
    private int code;
    private String msg;
    private List<DatasBean> datas;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public void setDatas(List<DatasBean> datas) {
        this.datas = datas;
    }

    /**
     * This class is static, so instances can be created without a RuleListModel. Its field
     * declarations are split up by accessor methods, and isSelect is declared after its own
     * accessors.
     */
    public static class DatasBean {

        private boolean isOpen;
        private int vibrationMode;//震动模式
        private int hour;//设置时间（时）
        /**
         * workHours has no unit shown here and no range check; like the other ints, it reads as 0
         * when unset.
         */
        private int workHours;

        public int getWorkHours() {
            return workHours;
        }

        public void setWorkHours(int workHours) {
            this.workHours = workHours;
        }

        private String ruleName;//闹钟名称
        private int gearVibration;//档位
        private String repetition;//重复周期
        private String macAddress;//mac地址
        private int tableid;//闹钟id
        private String deviceName;//设备名称
        private int minute;//设置时间（分）

        /**
         * The accessor pair isSelect and setSelect gives the JavaBeans property select, while
         * isIsOpen gives the property isOpen.
         */
        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        private boolean isSelect;

        public int getVibrationMode() {
            return vibrationMode;
        }

        public void setVibrationMode(int vibrationMode) {
            this.vibrationMode = vibrationMode;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }
        public boolean isIsOpen() {
            return isOpen;
        }

        public void setIsOpen(boolean isOpen) {
            this.isOpen = isOpen;
        }

        public int getHour() {
            return hour;
        }

        /**
         * There is no range check on hour or minute; the values are stored as given.
         */
        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getGearVibration() {
            return gearVibration;
        }

        public void setGearVibration(int gearVibration) {
            this.gearVibration = gearVibration;
        }

        public String getRuleName() {
            return ruleName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

        public int getTableid() {
            return tableid;
        }

        public void setTableid(int tableid) {
            this.tableid = tableid;
        }



        public String getRepetition() {
            return repetition;
        }

        public void setRepetition(String repetition) {
            this.repetition = repetition;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        /**
         * Prints all twelve fields in a fixed order that differs from the declaration order, with
         * strings in quotes; a null string prints as null inside the quotes.
         */
        @Override
        public String toString() {
            return "DatasBean{" +
                    "vibrationMode=" + vibrationMode +
                    ", macAddress='" + macAddress + '\'' +
                    ", isOpen=" + isOpen +
                    ", hour=" + hour +
                    ", gearVibration=" + gearVibration +
                    ", ruleName='" + ruleName + '\'' +
                    ", tableid=" + tableid +
                    ", repetition='" + repetition + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", minute=" + minute +
                    ", workHours=" + workHours +
                    ", isSelect=" + isSelect +
                    '}';
        }
    }
}
