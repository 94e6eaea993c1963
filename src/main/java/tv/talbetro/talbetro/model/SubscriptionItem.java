package tv.talbetro.talbetro.model;

/**
 * A subscription of a package; an upgradable one names the subscription it upgrades to.
 */
public class SubscriptionItem extends SpinnerItem {
    public boolean upgradable;
    public String upgradeName;

    /**
     * upgradeName is stored as given, even when upgradable is false.
     */
    public SubscriptionItem(String id, String name, boolean upgradable, String upgradeName) {
        super(id, name);
        this.upgradable = upgradable;
        this.upgradeName = upgradeName;
    }
}
