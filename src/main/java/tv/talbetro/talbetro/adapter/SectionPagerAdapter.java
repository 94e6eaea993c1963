/*
 * Builds one DocumentaryPagerFragment per title, giving it the documentaries of that genre, or the
 * whole list for page 0, with the current section id, language filter, search text and position.
 * The pager builds pages on demand, each from the values held at that moment.
 */
package tv.talbetro.talbetro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tv.talbetro.talbetro.fragment.DocumentaryPagerFragment;
import tv.talbetro.talbetro.model.Documentary;

/**
 * One documentary page per genre title; page 0 holds them all. Filter values reach only pages
 * built after they are set.
 */
public class SectionPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Documentary> documentaries;
    private ArrayList<String> titles;
    private int sectionId;
    private String languageFilter = ".*";
    private String filterText = "";

    public SectionPagerAdapter(FragmentManager fm, ArrayList<Documentary> documentaries, int sectionId,
            ArrayList<String> titles) {
        super(fm);
        this.documentaries = documentaries;
        this.sectionId = sectionId;
        this.titles = titles;
    }

    /**
     * Exact, case-sensitive comparison of genre; a title with no documentaries gives an empty
     * page, not an error.
     */
    private ArrayList<Documentary> byGenre(String genre) {
        ArrayList<Documentary> result = new ArrayList<>();
        for (Documentary documentary : documentaries) {
            if (documentary.genre.equals(genre))
                result.add(documentary);
        }
        return result;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setLanguageFilter(String languageFilter) {
        this.languageFilter = languageFilter;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Page 0 ignores its title, so it may be any label; e.g. titles ["All", "Drama"] give page
        // 1 only the genre "Drama".
        return DocumentaryPagerFragment.newInstance(position == 0 ? documentaries : byGenre(titles.get(position)),
                sectionId, languageFilter, filterText, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
