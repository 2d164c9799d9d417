/*
 * Holds one settings row: an id that the adapter and fragment branch on, a title, a description
 * and a badge. The id and title are fixed at construction; the description and badge can change
 * later, and the badge stays null until setBadge is called.
 */
package com.valderix.fro.setPage;

public class SetPageItem {

    private int id;
    private String title;
    private String description;
    private String badge;


    public SetPageItem(int setId, String setTitle, String setDetail) {
        id = setId;
        title = setTitle;
        description = setDetail;
    }

    public int getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getTitle() {
        return title;
    }

    public String getBadge() {
        return badge;
    }
}
