/*
 * Requires version and fileId on both insert and update. On insert only, it derives shortName from
 * version with a leading "v". An update does not recompute shortName, so changing the version
 * later leaves the old shortName.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "sys_mobile_version")
public class MobileVersionSystemLogic implements SystemLogicInterface {

    public static final String VERSION_FIELD = "version";
    public static final String FILE_ID_FIELD = "fileId";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        ValidationUtils.validateNotEmptyFields(entityDTO, Arrays.asList(VERSION_FIELD, FILE_ID_FIELD));
        // The startsWith call below relies on the check above having thrown for an empty version.
        String version = entityDTO.getAsString(VERSION_FIELD);
        // The test is case-sensitive: "1.2" becomes "v1.2" and "v1.2" is kept, but "V1.2" becomes
        // "vV1.2".
        if (version.startsWith("v")) {
            entityDTO.set(FieldNameConstants.SHORT_NAME, version);
        } else {
            entityDTO.set(FieldNameConstants.SHORT_NAME, "v" + version);
        }
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        ValidationUtils.validateNotEmptyFields(entityDTO, Arrays.asList(VERSION_FIELD, FILE_ID_FIELD));
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

}
