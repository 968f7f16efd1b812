/*
 * Carries a date string together with a list of body-status entries, each of which holds only a
 * position and a selected flag.
 */
package com.dalnovio.android.net.model;

import java.util.List;

public class HealthSelect {

    private String date;
    private List<BodyStatusEntity> bodyStatus;

    public void setDate(String date) {
        this.date = date;
    }

    public void setBodyStatus(List<BodyStatusEntity> bodyStatus) {
        this.bodyStatus = bodyStatus;
    }

    public String getDate() {
        return date;
    }

    public List<BodyStatusEntity> getBodyStatus() {
        return bodyStatus;
    }

    /**
     * This class is static, unlike the inner class of the same name in HealthInformationModel, so
     * it needs no enclosing instance; it also lacks that class's hName field and toString.
     */
    public static class BodyStatusEntity {

        private String position;
        private boolean isSelected;

        public void setPosition(String position) {
            this.position = position;
        }

        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public String getPosition() {
            return position;
        }

        public boolean isIsSelected() {
            return isSelected;
        }
    }
}
