/*
 * Serves custom views whose filterQuery holds a Java expression. JavaInterpreter evaluates the
 * expression with the request's search fields available as "searchFields", and the map it yields
 * becomes the single-object response.
 */
package ru.ip.server.rest.v2.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayBasedRequest;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class CustomDataService implements ViewDataService
{
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request)
    {
        SingleObjectResponse response = new SingleObjectResponse(displayDescription);
        // A null request or null search fields fall back to an empty map, so the expression always
        // receives a non-null searchFields value.
        Map<String, Object> searchFields = Optional.ofNullable(request).map(DisplayBasedRequest::getSearchFields).orElse(new HashMap<>());
        response.setContents(getDataByServiceName(displayDescription.getFilterQuery(), searchFields));
        return response;
    }

    public Map<String, Object> getDataByServiceName(String javaMethod, Map<String, Object> searchFields) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("searchFields", searchFields);
        // The expression is prefixed with "response = " and the interpreter's "response" variable
        // is read back, so the expression must evaluate to a Map or the cast fails.
        return (Map<String, Object>) JavaInterpreter.evalBase("response = " + javaMethod, serverDTO, "response");
    }

    /**
     * Each name is converted with CommonUtils.toSystemCase before lookup, and a missing key or
     * null value throws IllegalArgumentException naming the field. A null or empty request map
     * skips every check.
     */
    private void validateMandatoryFields(Map<String, Object> requestFields, List<String> mandatoryFieldNames) {
        if (MapUtils.isEmpty(requestFields)) {
            return;
        }

        for (String mandatoryFieldName : mandatoryFieldNames) {
            String systemCaseFieldName = CommonUtils.toSystemCase(mandatoryFieldName);
            if (requestFields.get(systemCaseFieldName) == null) {
                throw new IllegalArgumentException(String.format("Mandatory field '%s' can't be null", systemCaseFieldName));
            }
        }
    }

    /**
     * Evaluates "recordList = " plus the given call with args exposed through a ServerDTO, then
     * turns each returned entity's fields into a map.
     */
    private List<Map<String, Object>> getListDataByClassLibraryMethod(String methodName, Map<String, Object> args) {
        List<EntityDTO> recordList = (List<EntityDTO>) JavaInterpreter.evalBase("recordList = " + methodName, new ServerDTO(args), "recordList");
        return CastUtils.entityListFields2ListMap(recordList);
    }

}
