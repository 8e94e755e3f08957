/*
 * Keeps a dashboard's search-form layout in step with its DASHBOARDFIELD rows, reusing the
 * parent's section, JSON and widget handling. A stored searchFormDefinition is parsed through the
 * inherited setContents; without one, the layout is built from the field rows of the dashboard's
 * id. Both sync methods decide membership only by the active flag, never by isVisible, and every
 * added field lands in the single localized search section through the inherited addField.
 */
package ru.ip.server.logic.forms2;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

public class DashboardSearchForm extends SearchForm {

	public DashboardSearchForm(String formJSON) {
		super(formJSON);
	}

	/**
	 * The protected no-argument parent constructor runs first, so sections is already an empty
	 * list before it is parsed or filled.
	 */
	public DashboardSearchForm(EntityDTO dashboard) {
        if (!dashboard.isFieldEmpty("searchFormDefinition")) setContents(dashboard.getAsString("searchFormDefinition"));
        else resetFields(dashboard.getId());
	}

    @Override
    public String toString() {
        return "DashboardSearchForm{" +
                "sections=" + sections +
                '}';
    }

    @Override
    public void resetFields(Integer dashBoardId) {
        List<EntityDTO> eFieldList = QueryUtils.select().
                from("DASHBOARDFIELD").where("dashboardTypeId = " + dashBoardId).getRecordList();
        for (EntityDTO eField : eFieldList) {
            String fieldName = eField.getAsString("fieldName");
            if (eField.isActive()) {
                if (!hasField(fieldName)) addField(eField);
            } else {
                removeField(fieldName);
            }
        }
    }

    @Override
    public void refreshFields(Integer dashBoardId) {
        // Collectors.toMap throws IllegalStateException if two rows of this dashboard share a
        // fieldName.
        final Map<String, EntityDTO> fieldNameToEntityMap =
                QueryUtils.select()
                        .from("DASHBOARDFIELD")
                        .where("dashboardTypeId = " + dashBoardId)
                        .getRecordList()
                        .stream()
                        .collect(Collectors.toMap(field -> field.getAsString("fieldName"), Function.identity()));


        // The parent's extractFieldNames returns widgets of every type, so display widgets named
        // like no row are removed too. Null names are skipped before the lookup.
        extractFieldNames().forEach(fieldName -> {
            if (fieldName == null) return;
            if (!fieldNameToEntityMap.containsKey(fieldName)) {
                removeField(fieldName);
            } else {
                EntityDTO eField = fieldNameToEntityMap.get(fieldName);
                if (!eField.isActive()) {
                    removeField(fieldName);

                }
            }
        });

        // This second pass lets a refresh both prune and extend the layout: active rows still
        // absent after pruning are appended.
        fieldNameToEntityMap.forEach((name, entity) -> {
            if (entity.isActive() && !hasField(name)) addField(entity);
        });
    }
}
