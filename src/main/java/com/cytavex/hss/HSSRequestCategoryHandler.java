/*
 * Builds a fixed map of three request categories once, in the constructor: images with 3 threads,
 * xml through the RequestCategory constructor that takes no thread count, and movies with a thread
 * count chosen by the caller. Every lookup reads that one map, so an unknown id gives null from
 * getCategoryWithId and getNameOfCategory and 0 from getNumberOfThreadsForCategory, while id 0 is
 * always reported as the default.
 */
package com.cytavex.hss;

import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that handles different request category. Each category has a given
 * number of concurrent threads: images, xml and movies.
 */
public class HSSRequestCategoryHandler extends RequestCategoryHandler {

    public static final int CATEGORY_DEFAULT = 0;
    public static final int CATEGORY_XML = 1;
    public static final int CATEGORY_MOVIE = 2;
    private HashMap<Integer, RequestCategory> categories = null ;

    @Override
    public ArrayList<RequestCategory> getCategories(){
        // A new list is built on each call, so callers can change it without touching the map; its
        // order follows HashMap iteration, not the numeric order of the ids.
        return new ArrayList<>(categories.values());
    }
    @Override
    public RequestCategory getCategoryWithId(int category) {
        return categories.get(category);
    }

    @Override
    public String getNameOfCategory(int category) {
        if(categories.containsKey(category)){
            return categories.get(category).getName();
        } else {
            return null;
        }
    }

    @Override
    public int getNumberOfThreadsForCategory(int category) {
        if(categories.containsKey(category)){
            return categories.get(category).getThreadNumber();
        } else {
            return 0;
        }
    }

    public HSSRequestCategoryHandler(int movieThreadNumber){
        categories = new HashMap <Integer, RequestCategory>();
        
        RequestCategory imageCategory = new RequestCategory(CATEGORY_DEFAULT, "images", 3);
        categories.put( CATEGORY_DEFAULT, imageCategory);

        RequestCategory XmlCategory = new RequestCategory(CATEGORY_XML, "xml");
        categories.put( CATEGORY_XML, XmlCategory);

        RequestCategory movieCategory = new RequestCategory(CATEGORY_MOVIE, "Movies", movieThreadNumber);
        categories.put( CATEGORY_MOVIE, movieCategory);
    }

    @Override
    public int getDefaultCategoryId() {
        return CATEGORY_DEFAULT;
    }


}
