/*
 * Holds five byte-sized fan settings: low and high thresholds plus proportional, integral and
 * differential terms. The constructor sets all five together, and each getter and setter reads or
 * replaces one of them.
 */
package com.quabelia.msg;

public class FanPara {

    public FanPara(byte l, byte h, byte p, byte i, byte d) {
        lowTh = l;
        highTh = h;
        propor = p;
        integr = i;
        differ = d;
    }

    public byte getLowThreshold() {
        return lowTh;
    }

    public void setLowThreshold(byte l) {
        lowTh = l;
    }

    public byte getHighThreshold() {
        return highTh;
    }

    public void setHighThreshold(byte h) {
        highTh = h;
    }

    public byte getProportional() {
        return propor;
    }

    public void setProportional(byte p) {
        propor = p;
    }

    public byte getIntegral() {
        return integr;
    }

    public void setIntegral(byte i) {
        integr = i;
    }

    public byte getDifferential() {
        return differ;
    }

    public void setDifferential(byte d) {
        differ = d;
    }

    /**
     * The fields are signed Java bytes, so a stored value above 127 comes back from its getter as
     * negative unless it is masked with 0xff.
     */
    private byte lowTh;
    private byte highTh;
    private byte propor;
    private byte integr;
    private byte differ;
}
