/*
 * Validates relation records that link a parent display setting to a dependent one, through the
 * save hooks of the system logic interface. Insert and update run the same checks: both ids must
 * be present and different, and when the nested-list flag is set both displays must have a list
 * view type. Only after these checks pass is the record handed to
 * DisplayUtils.beforeSaveSetDSRelationFields. After each save, a nested-list relation with no
 * active field-mapping entries adds a warning message instead of throwing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "DisplayRelation")
public class DisplayRelationSystemLogic implements SystemLogicInterface {
	
	public static final String PARENT_DISPLAY_SETTINGS_ID_FIELD = "parentDisplaySettingsId";
	public static final String DEPEND_DISPLAY_SETTINGS_ID_FIELD = "dependDisplaySettingsId";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		beforeSave(entityDTO);
		// Runs only after beforeSave has passed, so the relation fields are set on a record whose
		// ids are known to be filled and distinct.
		DisplayUtils.beforeSaveSetDSRelationFields(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
		afterSave(entityDTO);
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		// Update reuses the whole insert path, including field setting; the old record is not
		// consulted.
		beforeInsert(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		afterSave(entityDTO);
	}
	
	private void beforeSave(EntityDTO entityDTO)
	{
		Integer parentDisplayId = entityDTO.getAsInteger(PARENT_DISPLAY_SETTINGS_ID_FIELD);
		Integer dependDisplayId = entityDTO.getAsInteger(DEPEND_DISPLAY_SETTINGS_ID_FIELD);
		if (parentDisplayId == null) {
			throw new ValidationException("Parent display Id can't be null");
		}
		if (dependDisplayId == null) {
			throw new ValidationException("Depend display Id can't be null");
		}
		// Example: parent 5 with depend 5 is rejected, while parent 5 with depend 6 passes.
		if(CommonUtils.isSame(parentDisplayId, dependDisplayId))
		{
			throw new ValidationException("Parent and Depend display Ids can't be same!");
		}
		
		// Если стоит флаг "Вложенный список", оба представления должны быть списочного типа
		if(entityDTO.getAsBooleanNullSub("isExpandableListItems", false))
		{
			// Both descriptions come from the cache and are only fetched when the flag is set, so
			// plain relations skip this lookup.
			DisplayDescription parentDisplayDescription = CacheManager.getInstance().getDisplayDescription(parentDisplayId);
			DisplayDescription dependDisplayDescription = CacheManager.getInstance().getDisplayDescription(dependDisplayId);
			if(!(ViewType.isListType(parentDisplayDescription.getViewType()) && ViewType.isListType(dependDisplayDescription.getViewType())))
			{
				throw new ValidationException("Флаг 'Вложенный список' может быть применен только для настроек отображения списка записей.");
			}
		}
	}
	
	private void afterSave(EntityDTO entityDTO)
	{
		// The check binds entityDTO.getId() as the relation key, which is why it sits in the
		// after-save hooks rather than in beforeSave.
		if(entityDTO.getAsBooleanNullSub("isExpandableListItems", false))
		{
			// Проверяем наличие активных записей маппинга полей
			if(!QueryUtils.select()
					.from("DisplayRelationEntry")
					.where("displaySettingsRelationId=:_rel_id and isActive=1")
					.bind("_rel_id", entityDTO.getId())
					.isExist())
			{
				// A warning, not an exception, so a nested list may be stored before its mapping
				// entries exist.
				ContextUtils.addMessage("Для настройки вложенного списка необходимо добавить хотя бы одну запись меппинга полей.", MessageType.WARNING);
			}
		}
	}

}
