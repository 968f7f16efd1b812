/*
 * Pairs a device MAC address with an int weight; until they are set, weight reads as 0 and the
 * address as null.
 */
package com.dalnovio.android.net.model;

public class MoveDevice {
    private String macAddress;
    private int weight;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getWeight() {
        return weight;
    }
}
