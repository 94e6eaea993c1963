/*
 * Holds a home-screen banner's values as public mutable fields, stored exactly as passed and never
 * checked.
 */
package tv.talbetro.talbetro.model;

/**
 * A banner of the home screen.
 */
public class Banner {
    public int id, type, targetId;
    public String title, description, imageUrl;

    public Banner(int id, String title, String description, int type, int targetId, String imageUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.targetId = targetId;
        this.imageUrl = imageUrl;
    }
}
