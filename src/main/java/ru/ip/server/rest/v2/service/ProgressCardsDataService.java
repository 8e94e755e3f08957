/*
 * Serves progress-card data through the plain-list flow, with a larger default page and its own
 * fixed select list.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.response.ApiV2Response;

public class ProgressCardsDataService extends PlainListDataService {

    /**
     * Number of numbered sub-progress groups; each adds three columns, so 3 groups give 9 columns,
     * subProgressColor1 to subProgressFactValue3.
     */
    public static final int SUB_PROGRESSES_COUNT = 3;

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // A default of 250 rows from row 0 is set before delegating, so the parent keeps this
        // paging instead of the display's list size, though it still fills in partition defaults.
        if (request.getPaging() == null) {
            request.setPaging(new Paging(0, 250));
        }
        return super.getData(displayDescription, request);
    }

    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        List<String> fields = new ArrayList<>();
        fields.add(displayDescription.getDateField());
        fields.add(displayDescription.getDescriptionField());
        fields.add(displayDescription.getProgressField());
        fields.add(displayDescription.getProgressColorField());

        for (int i = 1; i <= SUB_PROGRESSES_COUNT; i++) {
            fields.add("subProgressColor" + i);
            fields.add("subProgressPlanValue" + i);
            fields.add("subProgressFactValue" + i);
        }

        if (request.getSelectFields() != null) {
            fields.addAll(request.getSelectFields());
        }

        return fields;
    }
}
