/*
 * Tracks the page number for paged loading: a load-more request moves to the next page, and any
 * other refresh state goes back to the starting index (default index 1, size 20).
 */
package com.cylanex.sdk.core.util;

public class PagingHelper {

    private final int index;
    private int size;
    private int currentPage;

    public PagingHelper(){
        this(1,20);
    }

    public PagingHelper(int index, int size) {
        this.index = index;
        this.size = size;
        this.currentPage = index;
    }

    public static PagingHelper create() {
        return new PagingHelper();
    }

    public static PagingHelper create(int index, int size) {
        return new PagingHelper(index,size);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * This mutates state on each call. With the default index, a refresh gives 1, the next
     * LoadMore gives 2, and the one after that gives 3.
     */
    public int getCurrentPage(ViewRefreshState state) {
        if (state != ViewRefreshState.LoadMore){
            this.currentPage = this.index;
        }else {
            this.currentPage++;
        }
        return this.currentPage;
    }
}
