/*
 * Holds a phone number paired with a locator string, both changeable through setters, plus a
 * public untyped cookie that callers may attach; toString prints the number and the locator but
 * not the cookie.
 */
package com.android.MiEasyMode.EDial;

/**
 * 
 * 记录Locator实体
 *
 */
public class CalllogConst {

    private String number;
    private String locator;
    /**
     * This class never reads or writes it, so any meaning comes from the code that sets it.
     */
    public Object cookie;

    /**
     * 构造
     * 
     * @param c_number
     * @param c_locator
     */
    public CalllogConst(String c_number, String c_locator) {
        this.number = c_number;
        this.locator = c_locator;
    }

    public String getLocator() {
        return locator;
    }

    public String getNumber() {
        return number;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

   
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "CalllogConst [number=" + number + ", locator=" + locator + "]";
    }


    
}
