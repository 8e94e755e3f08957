/*
 * Keeps external jars in step with this table. Every insert and update must reference a jarFile,
 * and each insert re-imports the jars through the object's ExternalJarsService. Updates re-import
 * only when the active flag or the jar reference changes. Turning a jar off also recompiles the
 * class library of its workspace.
 */
package ru.ip.server.logic.system;

import java.util.Collections;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.ExternalJarsService;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Системная логика для таблицы "sys_extjar"
 */
@SystemTableName(name = "sys_extjar")
public class ExtJarSystemLogic implements SystemLogicInterface {

    /**
     * One service instance per logic object, reused for every import it starts.
     */
    ExternalJarsService externalJarsService = new ExternalJarsService();

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validate(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        externalJarsService.importExtJars();
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        validate(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Jars are re-imported after the save only when the active flag or the jarFile reference
        // changes. Other edits skip the import.
        if (!CommonUtils.isSame(entityDTO.isActive(), oldEntityDTO.isActive())
                || !CommonUtils.isSame(entityDTO.getAsInteger("jarFile"), oldEntityDTO.getAsInteger("jarFile"))) {
            externalJarsService.importExtJars();
        }
        // Runs only on the switch from active to inactive, and after the re-import above, so the
        // recompile happens once the import has been refreshed.
        if (!entityDTO.isActive() && oldEntityDTO.isActive()) {
            ClassLibraryUtils.compileClassLibrary(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    private void beforeSave() {

    }

    private void validate(EntityDTO entityDTO) {
        // jarFile is the only field required to be filled.
        ValidationUtils.validateNotEmptyFields(entityDTO, Collections.singletonList("jarFile"));
    }
}
