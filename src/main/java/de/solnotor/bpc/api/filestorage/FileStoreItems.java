/*
 * Built with the paging values and total first, then filled item by item through add; getItems
 * returns the live list, not a copy.
 */
package de.solnotor.bpc.api.filestorage;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One page of file storage items, with the total number of items that match.
 */
public class FileStoreItems {

    /**
     * Integer, so start and limit may be null; total is a primitive.
     */
    private final Integer start;
    private final Integer limit;
    private final long total;
    private final List<FileStoreItem> items = new ArrayList<>();

    public FileStoreItems(Integer start, Integer limit, long total) {
        this.start = start;
        this.limit = limit;
        this.total = total;
    }

    public void add(FileStoreItem item) {
        items.add(item);
    }

    /**
     * JsonIgnore keeps isEmpty out of the JSON, where Jackson would otherwise add an empty
     * property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Integer getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotal() {
        return total;
    }

    public List<FileStoreItem> getItems() {
        return items;
    }
}
