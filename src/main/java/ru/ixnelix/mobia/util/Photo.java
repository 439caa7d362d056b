/*
 * Holds a photo name and a boolean box flag, set through the two-argument constructor.
 */
package ru.ixnelix.mobia.util;

class Photo {
    public String photoName;
    public boolean box;

    public Photo() {
        super();
    }

    public Photo(String name, boolean box) {
        this.photoName = name;
        this.box = box;
    }
}
