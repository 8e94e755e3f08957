package ru.ip.server.rest.v2.xapi.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of a batch, one item per input item, in input order.
 */
public class BatchResponse {
    private final List<BatchResponseItem> items = new ArrayList<>();

    public void addBatchResponseItem(BatchResponseItem item) {
        items.add(item);
    }

    public List<BatchResponseItem> getItems() {
        return items;
    }
}
