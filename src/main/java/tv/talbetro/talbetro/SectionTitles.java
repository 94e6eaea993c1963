package tv.talbetro.talbetro;

/**
 * The titles of the recently watched sections, indexed by item type.
 */
public final class SectionTitles {
    /**
     * Order must match the item type values used as indexes.
     */
    public static final String[] SECTION_NAMES = {"Channels", "VOD", "Movies", "Documentaries", "Songs", "Radio"};

    private SectionTitles() {
    }
}
