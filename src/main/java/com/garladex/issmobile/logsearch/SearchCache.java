/*
 * Holds one shared log filter and result list for the whole process, created lazily by
 * getInstance, so the search screen and the results screen exchange data through the same objects.
 */
package com.garladex.issmobile.logsearch;

import java.util.ArrayList;

public class SearchCache {

    public static SearchCache instance = null;
    public LogSearchFilter searchParams;
    public ArrayList<SearchResult> results;

    public static SearchCache getInstance() {
        if (instance == null) {
            instance = new SearchCache();
        }

        return instance;
    }

    public SearchCache() {
        searchParams = new LogSearchFilter();
        results = new ArrayList<SearchResult>();
    }
}
