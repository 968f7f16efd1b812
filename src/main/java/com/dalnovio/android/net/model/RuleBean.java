/*
 * Both fields have setters, so a chip's label and picked state can be changed after it is created.
 */
package com.dalnovio.android.net.model;

/**
 * A repeat-day chip of the rule editor.
 */
public class RuleBean {
    String name;
    boolean select;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
