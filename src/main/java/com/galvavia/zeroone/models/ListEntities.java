/*
 * Keeps a list of items together with a next-page token and an end-reached flag; add appends
 * items, while set and clear replace the contents and return the token and flag to their starting
 * state.
 */
package com.galvavia.zeroone.models;

import java.util.ArrayList;
import java.util.List;

public class ListEntities<T>
{
    private List<T> mEntitiesList = new ArrayList<>();
    private String mNextToken;
    /**
     * Starts true, so a list that was never filled reads as having no more pages.
     */
    private boolean isEndReached = true;


    public void add(T entity)
    {
        mEntitiesList.add(entity);
    }

    public void set (List<T> list)
    {
        mEntitiesList.clear();
        mEntitiesList.addAll(list);
        isEndReached = true;
        mNextToken = null;
    }

    public String getNextToken()
    {
        return mNextToken;
    }

    public void setNextToken(String nextToken)
    {
        mNextToken = nextToken;
    }

    public boolean isEndReached()
    {
        return isEndReached;
    }

    public void setIsEndReached(boolean endReached) {
        isEndReached = endReached;
    }

    /**
     * Indexes at or past the end give null rather than an exception; a negative index still
     * reaches ArrayList.get and throws.
     */
    public T get(int position)
    {
        return position < mEntitiesList.size() ? mEntitiesList.get(position) : null;
    }

    /**
     * Returns a copy, so changes to the result do not reach this list.
     */
    public List<T> getList() {
        return new ArrayList<>(mEntitiesList);
    }

    public int size()
    {
        return mEntitiesList.size();
    }

    public boolean isEmpty()
    {
        return mEntitiesList.isEmpty();
    }

    public void clear()
    {
        mEntitiesList.clear();
        isEndReached = true;
        mNextToken = null;
    }

}
