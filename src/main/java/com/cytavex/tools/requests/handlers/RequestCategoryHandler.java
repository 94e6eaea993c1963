package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * Defines the request categories, each run by its own thread pool.
 */
public abstract class RequestCategoryHandler {
	public abstract ArrayList<RequestCategory> getCategories();
	public abstract RequestCategory getCategoryWithId(int id);
	public abstract String getNameOfCategory(int id);
	/**
	 * The size of this category's own thread pool.
	 */
	public abstract int getNumberOfThreadsForCategory(int id);
	public abstract int getDefaultCategoryId();
}
