package ru.ip.server.rest.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Набор методов для представления введенных пользователем данных.
 *
 */
public class PresentationUtils {
    private PresentationUtils() {
    }

    /**
     * Возвращает для каждого поля из набора сохраненных значений соответствие между значениями и их отображением.
     * Для получения отображения используется FieldFormat, полученный из EntityField. Для полей, которых нет
     * в описании сущности, возвращается пустое отображение.
     *
     * @param eDescription - описание сущности
     * @param fieldValueMap - набор сохраненных значений для таблицы.
     * @return набор данных содержащий соответствие между возможными значениями полей и их отображением в соответствии с EntityDescription
     */
    public static Map<String, Map<String, String>> getFieldDisplayMap(EntityDescription eDescription, Map<String, Set<String>> fieldValueMap)
    {
        Map<String, Map<String, String>> fieldDisplayMap = new HashMap<>();

        for (Map.Entry<String, Set<String>> fieldValuesEntry : fieldValueMap.entrySet())
        {
            String fieldName = fieldValuesEntry.getKey();
            if (eDescription.hasField(fieldName)) {
            	FieldFormat fFormat = eDescription.getEntityField(fieldName).getFieldFormat();
            	fieldDisplayMap.put(fieldName, fFormat.getLookupDisplayMap(fieldValuesEntry.getValue()));
            } else {
            	fieldDisplayMap.put(fieldName, Collections.emptyMap());
            }
        }

        return fieldDisplayMap;
    }

    /**
     * Формирует объединенное значение из значения и отображаемого значения.
     * Используется для сохранения и последующего извлечения значения
     * 
     * @param keyValue значение
     * @param displayValue отображаемое значение
     * @return объединенное значение
     */
    public static String appendDisplayValue(Object keyValue, Object displayValue) {
		StringBuilder sb = new StringBuilder();
		sb.append(keyValue).append("$>$>$");
		
		if (displayValue != null)
			sb.append(displayValue);
		else
			// если displayValue == null, для корректной работы с результатами отбора, 
			// заменяем его на потенциальное значение.
			// По крайней мере, дублируем значение, чтобы нельзя было случайно потерять эту информацию
			sb.append(keyValue);

		return sb.toString();
	}

    /**
     * Формирует объединенное значение из значения и отображаемого значения.
     * Используется для сохранения и последующего извлечения значения
     * 
     * @param keyValue значение
     * @param displayValue отображаемое значение
     * @param addlValue дополнительное значение, добавляется, если не пустое
     * @return объединенное значение
     */
    public static String appendDisplayValue(Object keyValue, Object displayValue, Object addlValue) {
    	String baseValue = appendDisplayValue(keyValue, displayValue);
		return !CommonUtils.isEmpty(addlValue) ? appendDisplayValue(baseValue, addlValue) : baseValue;
	}

    public static <T> String appendDisplayValue(Map<T, T> map) {
    	if (map != null && map.size() == 1)
    	{
    		Map.Entry<T, T> entry = new ArrayList<>(map.entrySet()).get(0);
    		return appendDisplayValue(entry.getKey(), entry.getValue());
    	}

		return null;
	}

    /**
     * Названия полей, которые содержат заголовок записи
     */
	public static List<String> getTitleFieldNames()
    {
        return Arrays.asList("DISPLAYNAME", "TITLE", "SUBJECT", "SHORTNAME");
    }

    /**
     * Названия полей, которые содержат описание записи
     */
    public static List<String> getDescriptionFieldNames()
    {
        return Arrays.asList("DESCRIPTION", "COMMENT");
    }

    /**
     * Метод возращает первое непустое значения из списка полей.
     * @param entity - сущность.
     * @param fieldNames - список полей.
     * @return первое непустое значения или null.
     */
    public static String getFirstNotNullValue(EntityDTO entity, List<String> fieldNames) {
    	for (String fieldName : fieldNames) {
    		String fVal = entity.getAsString(fieldName);
    		if (fVal != null) {
    			return fVal;
    		}
    	}
    	return null;
    }

    /**
     * Метод строит заголовок сущности.
     * Шаблон <Тип сущности> #<ID сущности> - <Краткое наименование>. 
     * Краткое наименование добавляется, только если оно не пустое.
     * @param tableDisplayName Тип сущности. 
     * @param entityId ID сущности.
     * @param title Краткое наименование.
     * @return Заголовок сущности.
     */
    public static String getItemTitle(String tableDisplayName, Integer entityId, String title) {
    	StringBuilder sb = new StringBuilder();
		sb.append(tableDisplayName).append(" #").append(entityId);
    	if (!CommonUtils.isEmpty(title)) {
    		sb.append(" - ").append(title);
    	}
    	return sb.toString();
    }
    
    /**
     * Возвращает список предоставленных сущностей в формате поисковой выдачи
     * Это список с полями entityTypeId, entityId, entityTypeDisplayName, entityDisplayName, entityText
     *
     * @param recordTags
     */
    public static List<EntityDTO> toTextSearchResultList(List<String> recordTags)
    {
        List<EntityDTO> resultList = new ArrayList<>();
        for (String recordTag : recordTags)
            resultList.add(toTextSearchResult(recordTag));
        return resultList;
    }

    /**
     * Строит объект, соответствующий виду поисковой выдачи для сущности srcRecord
     * Тип сущности берется из свойства EntityTypeId, Если его нет, то нельзя получить описание записи
     * Формат объекта - entityTypeId, entityId, entityTypeDisplayName, entityDisplayName, entityText,
     * для статей дополнительно entityParentId
     *
     * @param srcRecord
     */
    public static EntityDTO toTextSearchResult(EntityDTO srcRecord)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(srcRecord.getEntityTypeId());
        EntityDTO entity = new EntityDTO();
        entity.set("entityTypeId", srcRecord.getEntityTypeId());
        entity.set("entityId", srcRecord.getKeyValue());
        entity.set("entityTypeDisplayName", eDescription.getDisplayName());
        entity.set("entityDisplayName", PresentationUtils.getFirstNotNullValue(srcRecord, PresentationUtils.getTitleFieldNames()));
        entity.set("entityText", PresentationUtils.getFirstNotNullValue(srcRecord, PresentationUtils.getDescriptionFieldNames()));
        if ("KM_ARTICLE".equalsIgnoreCase(srcRecord.getTableName())) {
            entity.set("entityParentId", srcRecord.get("PARENT_ARTICLE"));
        }
        return entity;
    }

    /**
     * То же что и первый вариант, только целевой рекорд приходит в рекорд-ориентированном формате
     * @param recordTag
     */
    public static EntityDTO toTextSearchResult(String recordTag)
    {
        return toTextSearchResult(new EntityDTO(recordTag));
    }

    public static String generateTitleTemplate(String entityName, String keyValueField, String displayValueField)
    {
        return entityName + " #" + TokenUtils.makeToken(keyValueField) + " - " + TokenUtils.makeToken(displayValueField);
    }

    /**
     * Создает заголовок для сущности. Например Контакт #507 - <заголовок записи>
     * Для этого предварительно получает описание типа, используя значение Entity_Type_Id
     *
     * @param entity
     */
    public static String generateTitle(EntityDTO entity)
    {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
        StringBuilder sb = new StringBuilder(generateTitle(eDescription.getDisplayName(), entity.getKeyValue()));
        List<String> titleFieldList = getTitleFieldNames();

        // Заголовок висит на одном из полей, поэтому берем то, значение которого есть
        for (String titleField : titleFieldList) {
            String title = entity.getAsString(titleField);
            if (title != null && !title.isEmpty()) {
                sb.append(" - ").append(title);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Генерация заголовка в зависимости от типа записи и значения ключа
     *
     * @param entityDisplayName
     * @param keyValue
     */
    public static String generateTitle(String entityDisplayName, Object keyValue)
    {
        return entityDisplayName + " #" + keyValue;
    }
    
}
