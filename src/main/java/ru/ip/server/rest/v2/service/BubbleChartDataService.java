/*
 * Serves bubble chart data through the plain list service. It sets a default page when none is
 * given and puts the chart's configured fields at the front of the select list.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.response.ApiV2Response;

public class BubbleChartDataService extends PlainListDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // The default Paging(0, 250) is stored on the request object itself, so the parent service
        // reads it from there.
        if (request.getPaging() == null) {
            // Постраничное разбиение по умолчанию, если оно не задано в запросе
            request.setPaging(new Paging(0, 250));
        }
        return super.getData(displayDescription, request);
    }

    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        // The chart's fields come first, in a fixed order, followed by any fields the request asks
        // for. Duplicates between the two groups are not removed.
        List<String> fields = new ArrayList<>();
        // Кроме пользовательских полей выбираем необходимые поля для отрисовки визуализации
        fields.add(displayDescription.getXValueField());
        fields.add(displayDescription.getYValueField());
        fields.add(displayDescription.getValueField());

        fields.add(displayDescription.getKeyField());
        fields.add(displayDescription.getSeriesField());
        fields.add(displayDescription.getSeriesColorField());
        fields.add(displayDescription.getDetailsDisplayIdField());
        fields.add(displayDescription.getDescriptionField());
        if (request.getSelectFields() != null) {
            fields.addAll(request.getSelectFields());
        }
        return fields;
    }
}
