package tv.talbetro.talbetro.model;

/**
 * An id and name pair shown in a spinner by its name.
 */
public class SpinnerItem {
    public String id, name;

    public SpinnerItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The spinner shows this as the label, so a null name shows as null.
     */
    @Override
    public String toString() {
        return name;
    }
}
