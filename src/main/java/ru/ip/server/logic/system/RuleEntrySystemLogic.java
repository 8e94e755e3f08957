/*
 * Checks rule entries before insert and update. An entry whose actionType is missing or
 * unrecognised is treated as SET. A SET entry must name one fieldName, and any other action type
 * must list at least one entry in fieldNames.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.rule.change_field_properties.ActionType;

@SystemTableName(name = "sys_rule_entry")
public class RuleEntrySystemLogic implements SystemLogicInterface
{

    public void validateRequireFields(EntityDTO dto)
    {
        // The actionType parse returns an Optional, so a blank or unknown value falls back to SET
        // and then needs fieldName.
        if( ActionType.fromString( dto.getAsString( "actionType" ) ).orElse( ActionType.SET ) == ActionType.SET
                && dto.isFieldEmpty( "fieldName" ) )
        {
            throw new ValidationException( "Не указано поле для установки значения" );
        }
        // Any action other than SET works on a list of fields, so an empty fieldNames array is
        // rejected.
        if( ActionType.fromString( dto.getAsString( "actionType" ) ).orElse( ActionType.SET ) != ActionType.SET
                && dto.getStringArray( "fieldNames" ).isEmpty() )
        {
            throw new ValidationException( "Не указаны поля для изменения свойств" );
        }
    }


    @Override
    public void beforeInsert( EntityDTO dto )
    {
        validateRequireFields( dto );
    }


    @Override
    public void afterInsert( EntityDTO dto )
    {

    }


    @Override
    public void beforeUpdate( EntityDTO dto, EntityDTO oldRecord )
    {
        validateRequireFields( dto );
    }


    @Override
    public void afterUpdate( EntityDTO dto, EntityDTO oldRecord )
    {

    }


}
