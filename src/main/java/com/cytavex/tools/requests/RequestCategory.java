package com.cytavex.tools.requests;

import java.util.Comparator;

/**
 * Category for Requests. Each category can have :
 * <li>a {@link Comparator} of {@link Request}</li>
 * <li>a max amount of simultaneous threads</li>
 */
public class RequestCategory {
    

    /** Id of the category */
    private int id = -1;

    /** name of the category */
    private String name = "";

    /** Maximum amount of requests of this category to execute simultaneously */
    private int threadNumber = 1;

    /** Comparator of requests */
    private Comparator<Request> comparator = null;

    /** 
     * Creates a new category that will only allow one request to be executed
     * @param id Identifier of the category
     * @param name Name of the category
     */
    public RequestCategory(int id, String name) {
        // With one thread, requests of this category run one at a time.
        this(id, name, 1);
    }

    /** 
     * Creates a new category
     * @param id Identifier of the category
     * @param name Name of the category
     * @param maxThreads maximum amount of requests of this category to be executed simultaneously
     */
    public RequestCategory(int id, String name, int maxThreads) {
        this.id = id;
        this.name = name;
        // maxThreads is stored as given; zero or negative values are not rejected here.
        this.threadNumber = maxThreads;
    }

    /** Gets the comparator of requests */
    public Comparator<Request> getComparator() {
        // Null unless set elsewhere; no setter is present in this class.
        return comparator;
    }

    /** Gets the unique id of the category */
    public int getId() {
        return this.id;
    }

    /** Gets the name of the category */
    public String getName() {
        return this.name;
    }

    /** Gets the maximum amount of threads allowed */ 
    public int getThreadNumber() {
        return this.threadNumber;
    }
};
