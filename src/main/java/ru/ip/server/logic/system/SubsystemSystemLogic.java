/*
 * Keeps export records and the main data model scheme in line with a subsystem. After insert, two
 * exportdata records are created: one for logic, which carries the subsystem short name and a
 * flag, and one for references. Their ids are stored on the subsystem, which is then saved again.
 * If a main data model scheme is set, that scheme's subsystems field is set to the subsystem's
 * short name. After an update, the same scheme write happens only when the scheme id has changed.
 */
package ru.ip.server.logic.system;

import java.util.Objects;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "sys_subsystem")
public class SubsystemSystemLogic implements SystemLogicInterface {
    public static final String DISPLAY_NAME = "displayName";
    public static final String SHORT_NAME = "shortName";
    public static final String LOGIC_EXPORT_DATA = "logicExportData";
    public static final String REFERENCE_EXPORT_DATA = "exportDataId";
    public static final String MAIN_DATA_MODEL_SCHEME = "mainDataModelScheme";
    public static final String LOGIC_EXPORT_DUMPS = "logicExportDumps";
    public static final String REFERENCE_EXPORT_DUMPS = "referenceExportDumps";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        Integer logicExportDataId = generateSystemLogicExportData(entityDTO);
        entityDTO.set(LOGIC_EXPORT_DATA, logicExportDataId);

        Integer referenceExportDataId = generateReferenceExportData(entityDTO);
        entityDTO.set(REFERENCE_EXPORT_DATA, referenceExportDataId);

        // The export ids are set after the record has already been inserted, so a second save is
        // needed to persist them.
        entityDTO.doUpdate();

        if (entityDTO.get(MAIN_DATA_MODEL_SCHEME) != null) {
            updateMainDataModel(entityDTO);
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    @Override
    public void afterUpdate(EntityDTO newEntityDTO, EntityDTO oldEntityDTO) {
        // Objects.equals compares the scheme ids null-safely, and only a change triggers the
        // scheme write.
        if (!Objects.equals(newEntityDTO.getAsInteger(MAIN_DATA_MODEL_SCHEME), oldEntityDTO.getAsInteger(MAIN_DATA_MODEL_SCHEME))) {
            updateMainDataModel(newEntityDTO);
        }
    }

    private void updateMainDataModel(EntityDTO entityDTO) {
        EntityDTO mainDataModelScheme = QueryUtils.getRecordById("datamodelschema", entityDTO.getAsInteger(MAIN_DATA_MODEL_SCHEME));
        // Replaces the scheme's subsystems field with this subsystem's short name.
        mainDataModelScheme.set("subsystems", entityDTO.getAsString(SHORT_NAME));
        mainDataModelScheme.doUpdate();
    }

    public static Integer generateSystemLogicExportData(EntityDTO subsystemDto) {
        EntityDTO entityDTO = new EntityDTO("exportdata");
        // A subsystem displayed as "Sales" produces an export named "subsystem_Sales_logic".
        entityDTO.set("displayName", "subsystem_" + subsystemDto.getAsString(DISPLAY_NAME) + "_logic");
        entityDTO.set("subsystem", subsystemDto.getAsString(SHORT_NAME));
        entityDTO.set("exportsubsystemlogic", true);
        entityDTO.doInsert();
        // The id is read after doInsert, which is when the new record gets it.
        return entityDTO.getId();
    }

    public static Integer generateReferenceExportData(EntityDTO subsystemDto) {
        EntityDTO entityDTO = new EntityDTO("exportdata");
        // Unlike the logic export, this record gets only a name, with no subsystem link and no
        // flag.
        entityDTO.set("displayName", "subsystem_" + subsystemDto.getAsString(DISPLAY_NAME) + "_reference");
        entityDTO.doInsert();
        return entityDTO.getId();
    }
}
