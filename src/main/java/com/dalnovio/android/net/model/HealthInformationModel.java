/*
 * Describes a response made of a message, a numeric code and a payload whose body-status entries
 * are grouped as a list of lists. DatasEntity and its BodyStatusEntity are inner, non-static
 * classes, so each instance is bound to an enclosing instance. A BodyStatusEntity can only be
 * created through a DatasEntity, and a DatasEntity only through a HealthInformationModel.
 */
package com.dalnovio.android.net.model;

import java.util.List;

public class HealthInformationModel {

    private String msg;
    private int code;
    private DatasEntity datas;

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDatas(DatasEntity datas) {
        this.datas = datas;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    public DatasEntity getDatas() {
        return datas;
    }

    public class DatasEntity {
        /**
         * The outer list holds groups and each inner list holds the entries of one group; either
         * level is null if it was never set.
         */
        private List<List<BodyStatusEntity>> bodyStatus;

        public void setBodyStatus(List<List<BodyStatusEntity>> bodyStatus) {
            this.bodyStatus = bodyStatus;
        }

        public List<List<BodyStatusEntity>> getBodyStatus() {
            return bodyStatus;
        }

        public class BodyStatusEntity {

            private boolean isSelected;
            private String position;
            private String hName;

            public void setIsSelected(boolean isSelected) {
                this.isSelected = isSelected;
            }

            public void setPosition(String position) {
                this.position = position;
            }

            public void setHName(String hName) {
                this.hName = hName;
            }

            public boolean isIsSelected() {
                return isSelected;
            }

            public String getPosition() {
                return position;
            }

            public String getHName() {
                return hName;
            }

            @Override
            public String toString() {
                // Prints all three fields, with position and hName in quotes; an unset string
                // prints as null inside the quotes.
                return "BodyStatusEntity{" +
                        "isSelected=" + isSelected +
                        ", position='" + position + '\'' +
                        ", hName='" + hName + '\'' +
                        '}';
            }
        }
    }
}
