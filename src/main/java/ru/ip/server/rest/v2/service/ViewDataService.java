/*
 * Defines the contract for services that answer display data requests, plus default steps that
 * build the base SELECT for one entity. prepareBaseQuery starts from the entity's table and may
 * narrow the selected columns. It then ANDs in the access restriction, the request or
 * user-settings filter, the request's extra query part and, optionally, the display's own filter.
 * Each step is a separate default method, so an implementation can override one step, such as
 * column selection or filter choice, and keep the rest of the sequence.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public interface ViewDataService {

    /**
     * Implementations build the API response for one display request; the default methods below
     * give them a base query to start from.
     */
    ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest dataRequest);

    default SimpleQuery prepareBaseQuery(DisplayDescription displayDescription,
                                                EntityDescription entityDescription, DisplayDataRequest dataRequest) {
        // Convenience overload that always appends the display filter.
        return prepareBaseQuery(displayDescription, entityDescription, dataRequest, true);
    }

    default SimpleQuery prepareBaseQuery(DisplayDescription displayDescription,
                                                EntityDescription entityDescription, DisplayDataRequest dataRequest, Boolean appendDisplayFilter) {
        // The query starts with the builder's default column list; it is replaced only when
        // getDataSelectFields returns a non-empty list.
        SimpleQuery query = QueryUtils.select().from(entityDescription);

        List<String> selectFields = getDataSelectFields(dataRequest, displayDescription, entityDescription);
        if (!CommonUtils.isEmpty(selectFields)) {
            query.select(selectFields);
        }
        // The default restriction step throws when access is refused, so in that case no query is
        // returned at all.
        appendRestrictionQueryOrThrowException(entityDescription, query);

        query.andWhere(getQueryFilter(dataRequest, displayDescription, entityDescription));
        query.andWhere(dataRequest.getAddlQueryPart());
        // The same display search fields are also passed to the display filter below, so both stay
        // in step.
        query.setDisplayData(dataRequest.getDisplaySearchFields());

        // appendDisplayFilter is a Boolean object, so passing null throws NullPointerException
        // when it is unboxed here.
        if (appendDisplayFilter){
            query.andWhere(DisplayDescriptionHelper.getFilterQuery(displayDescription, dataRequest.getDisplaySearchFields()));
        }

        return query;
    }

    default List<String> getDataSelectFields(DisplayDataRequest dataRequest,
                                                    DisplayDescription displayDescription, EntityDescription entityDescription) {
        // The default returns an empty list, which leaves the query's default columns in place;
        // overriding this is how a service limits the columns.
        List<String> selectFields = new ArrayList<>();

        return selectFields;
    }

    default void appendRestrictionQueryOrThrowException(EntityDescription entityDescription, SimpleQuery query) {
        query.andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));
    }

    default QueryFilter getQueryFilter(DisplayDataRequest dataRequest,
                                              DisplayDescription displayDescription,
                                              EntityDescription entityDescription) {
        // An explicit JSON filter in the request replaces the filter stored in the user's display
        // settings; the two are never combined.
        if (dataRequest.getFilter() != null) {
            return JsonFilterBuilder.getFilter(entityDescription, dataRequest.getFilter());
        } else {
            return displayDescription.getUserSettingsAddlFilterQuery();
        }
    }
}
