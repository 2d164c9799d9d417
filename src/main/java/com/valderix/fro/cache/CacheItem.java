/*
 * Holds a code, title and count fixed at construction, plus a note that stays null until setNote
 * assigns it; the other three fields have getters only.
 */
package com.valderix.fro.cache;

public class CacheItem {

    private String title;
    private int count;
    private String note;
    private int code;

    public CacheItem(int code, String title, int count) {
        this.code = code;
        this.title= title;
        this.count = count;
    }

    public int getCode() {
        return code;
    }
    public void setNote(String note){this.note=note;}
    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getNote() {return note;}

}
