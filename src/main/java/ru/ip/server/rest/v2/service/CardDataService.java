/*
 * Computes a single aggregate value for a card view, such as COUNT or SUM over one field of the
 * display's entity, and returns it as a one-row list. getData builds and runs the aggregate query.
 * getDisplayValue formats the number according to the field's format. getDescriptionValue picks a
 * caption and, where the value is whole, puts it in plural form through TextUtils.getPluralForm.
 */
package ru.ip.server.rest.v2.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.AggregateSqlFunction;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TextUtils;

public class CardDataService implements ViewDataService {

    /**
     * @param displayDescription - описатель вьюхи
     * @param request            - объект запроса
     */
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        StringBuilder sqlSB = new StringBuilder();
        String aggregateFunction = displayDescription.getAggregateFunction();
        String aggregateFunctionArgument = displayDescription.getAggregateFunctionArgumentField();
        String where = DisplayDescriptionHelper.getFilterQuery(displayDescription, request.getDisplaySearchFields());
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        EntityField eField = entityDescription.getEntityField(aggregateFunctionArgument);
        String sqlFieldNameAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);

        // The aggregate is written as the display's function name wrapped around the aliased
        // column; for example, SUM gives SUM(aliased column).
        sqlSB.append(aggregateFunction).append("(").append(sqlFieldNameAlias).append(")");

        SimpleQuery query = QueryUtils.select(sqlSB.toString()).from(entityDescription)
                .where(where)
                .setDisplayData(request.getDisplaySearchFields());
        appendRestrictionQueryOrThrowException(entityDescription, query);
        // An aggregate over no matching rows can come back null (SQL SUM of no rows is NULL), so
        // the card shows 0 instead.
        Object cardValue = CommonUtils.nullSub(query.getAggregateFunction(), 0);

        // The single row holds the raw value, the formatted value and, only when a caption
        // applies, the description.
        Map<String, Object> map = new HashMap<>();
        map.put("card_value", cardValue);
        map.put("card_display_value", getDisplayValue(cardValue, aggregateFunction, eField.getFieldFormat()));
        getDescriptionValue(cardValue, aggregateFunction, eField, displayDescription)
                .ifPresent(d -> map.put("description", d));
        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
        listResponse.setContents(Collections.singletonList(map));
        listResponse.setTotal(1L);
        return listResponse;
    }

    /**
     * Returns nothing when no description is configured. Declination is off only when the flag is
     * explicitly false; a null flag still declines. COUNT results and INTEGER or BIGINT fields
     * take the plural form of the integer value. Other types keep the caption as written, except
     * DOUBLE values that round to a whole number.
     */
    private Optional<String> getDescriptionValue(Object cardValue, String aggregateFunction, EntityField eField, DisplayDescription displayDescription) {
        String descriptionValue = displayDescription.getDescriptionField();
        if (CommonUtils.isEmpty(descriptionValue)) {
            return Optional.empty();
        }

        if (Boolean.FALSE.equals(displayDescription.isUseDeclination())) {
            return Optional.of(descriptionValue);
        }

        if (AggregateSqlFunction.COUNT.getSqlFunction().equalsIgnoreCase(aggregateFunction)) {
            return Optional.of(TextUtils.getPluralForm(CommonUtils.nullSub(CastUtils.getIntegerValue(cardValue),  0), descriptionValue));
        }

        if (Arrays.asList(SystemDataType.INTEGER, SystemDataType.BIGINT).contains(eField.getSystemDataType())) {
            return Optional.of(TextUtils.getPluralForm(CommonUtils.nullSub(CastUtils.getIntegerValue(cardValue), 0), descriptionValue));
        }

        if (SystemDataType.DOUBLE.equals(eField.getSystemDataType())) {
            // The value is rounded to the field's decimal places (five when unset) and trailing
            // zeros are stripped, so a scale of zero or less means a whole number. For example,
            // 3.0001 with 2 places becomes 3 and takes the plural form, while 3.25 keeps the plain
            // caption.
            BigDecimal bd = BigDecimal.valueOf(CastUtils.getDoubleValue(cardValue))
                    .setScale(CommonUtils.nullSub(eField.getFieldFormat().getDecimalPlaces(), 5), RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            if (bd.scale() <= 0) {
                return Optional.of(TextUtils.getPluralForm(CommonUtils.nullSub(CastUtils.getIntegerValue(cardValue), 0), descriptionValue));
            }
        }
        return Optional.of(descriptionValue);
    }

    /**
     * A COUNT over a field that is not INTEGER, DOUBLE or BIGINT is returned as plain text, since
     * casting the count to that field's type would not give a number to format; for example,
     * counting 42 rows of a text field gives 42. Otherwise the value is cast to the field's type
     * and formatted with its thousands-separator and decimal-places settings.
     */
    private String getDisplayValue(Object cardValue, String aggregateFunction, FieldFormat fieldFormat) {
        if (AggregateSqlFunction.COUNT.getSqlFunction().equalsIgnoreCase(aggregateFunction)
        && Boolean.FALSE.equals(Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE, SystemDataType.BIGINT)
                .contains(fieldFormat.getSystemDataType()))) {
            return CastUtils.getStringValue(cardValue);
        }

        return DataFormatUtils.formatValue(
                CastUtils.toType(cardValue, fieldFormat.getSystemDataType()),
                DataFormatSettings.getCustomFormatSettings(fieldFormat.getSeparateThousands(), fieldFormat.getDecimalPlaces()));
    }

}
