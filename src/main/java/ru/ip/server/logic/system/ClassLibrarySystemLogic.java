/*
 * Plugs into the save hooks of SystemLogicInterface for the table named by CLASSLIBRARY_NAME. Both
 * before hooks hand the record to ClassLibraryUtils.compileClassLibrary, and the after hooks do
 * nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.entity.EntityDTO;

/**
 * Системная логика для таблицы "classlibrary": код класса проверяется компиляцией перед сохранением
 */
@SystemTableName(name = EntityNameConstants.CLASSLIBRARY_NAME)
public class ClassLibrarySystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        ClassLibraryUtils.compileClassLibrary(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Only the new values are compiled and oldEntityDTO is not read, so an update is checked
        // exactly like an insert.
        ClassLibraryUtils.compileClassLibrary(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }
}
