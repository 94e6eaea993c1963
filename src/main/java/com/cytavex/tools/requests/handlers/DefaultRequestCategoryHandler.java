/*
 * Exposes one fixed category, id 0 named "Default" with 3 threads, and answers every lookup from
 * it.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

public class DefaultRequestCategoryHandler
extends RequestCategoryHandler
{
	public static final int DEFAULT_THREAD_COUNT = 3;
	
	public static final int DEFAULT_CATEGORY_ID = 0;
	public static final String DEFAULT_CATEGORY_NAME = "Default";
	private RequestCategory defaultCategory = new RequestCategory(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME, DEFAULT_THREAD_COUNT);

	@Override
	public ArrayList<RequestCategory> getCategories() {
		// Builds a new list on each call, so callers can change the list without affecting the
		// handler, though the category object itself is shared.
		ArrayList<RequestCategory> lst = new ArrayList<RequestCategory>();
		lst.add(defaultCategory);
		return lst;
	}

	@Override
	public RequestCategory getCategoryWithId(int id) {
		if (id == DEFAULT_CATEGORY_ID) {
			return defaultCategory;
		} 
		// Any id other than 0 yields null.
		return null;
	}

	@Override
	public String getNameOfCategory(int id) {
		if (id == DEFAULT_CATEGORY_ID) {
			return defaultCategory.getName();
		} 
		return null;
	}

	@Override
	public int getNumberOfThreadsForCategory(int id) {
		// The id is ignored: every id, known or not, gets 3 threads.
		return defaultCategory.getThreadNumber();
	}
	
	@Override
	public int getDefaultCategoryId() {
		return DEFAULT_CATEGORY_ID;
	}
}
