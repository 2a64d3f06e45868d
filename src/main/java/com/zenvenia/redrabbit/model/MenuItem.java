/*
 * Plain value holder for one menu entry, with its id, title and description. It is separate from
 * Android's MenuItem class.
 */
package com.zenvenia.redrabbit.model;

/**
 * One action of an inspection's long-press menu.
 */
public class MenuItem {
    private final int id;
    private final String title;
    private final String description;

    public MenuItem(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
