/*
 * Before insert and update, fills defaults on a user's display subscription and requires a display
 * id; the after-save hooks do nothing. Empty fields get the current user, scheduled delivery, and
 * the delivery interval, day and time shown below.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayUserSubscriptionDeliveryType;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "DisplayUserSubscription")
public class DisplayUserSubscriptionSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
    }
    
    private void beforeSave(EntityDTO entityDTO)
    {
    	// Если пользователь не указан, подставляем текущего
    	entityDTO.setIfEmpty("userId",ContextUtils.getCurrentUserId());
    	
    	// Ставим параметры рассылки по-умолчанию
    	entityDTO.setIfEmpty("deliveryType",DisplayUserSubscriptionDeliveryType.SCHSDULED);
    	entityDTO.setIfEmpty("deliveryInterval",10080);
    	entityDTO.setIfEmpty("deliveryDay",1);
    	entityDTO.setIfEmpty("deliveryTime","10:00:00");
    	
        // Код отображения является обязательным полем. 
        if (entityDTO.isFieldEmpty("displayId")) {
            throw new ValidationException("Укажите отчет");
        }
    }
}
