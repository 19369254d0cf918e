package com.calnenix.dc;

/**
 * Keys of the query flags and of error events. toString() gives the wire name.
 */
public enum ParamKey {
    DCS_FORMAT("dcsformat"), DCS_VERBOSE("dcsverbose"), WT_ER("WT.er"), WT_ER_TH("WT.er_th"), WT_ER_ST("WT.er_st");

    private final String name;

    ParamKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
