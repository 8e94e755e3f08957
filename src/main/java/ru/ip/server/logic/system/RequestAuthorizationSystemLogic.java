/*
 * Prepares request authorization records before they are stored. A blank short name is filled with
 * a random UUID string. The password field is encrypted on insert, and again on update only when
 * its value differs from the stored one.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EncryptionUtils;

@SystemTableName(name="RequestAuthorization")
public class RequestAuthorizationSystemLogic implements SystemLogicInterface {

    public static final String AUTHORIZATION_TYPE = "authorizationType";
    public static final String AUTHORIZATION_LOGIN = "authorizationLogin";
    public static final String AUTHORIZATION_PASSWORD = "authorizationPassword";
    public static final String AUTHORIZATION_HEADER = "authorizationHeader";
    public static final String DISPLAY_NAME = "displayName";
    public static final String TOKEN_JAVA_CODE = "tokenJavaCode";

    /**
     * Passed as the third argument to every encryptFieldValue call in this class. Insert and
     * update must use the same value, or the stored passwords would not match each other.
     */
    private static final String PASSWORD_ALIGN = "<encryption-key>";

    public RequestAuthorizationSystemLogic()
    {
    }

    @Override
    public void beforeInsert(EntityDTO dto)
    {
        dto.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        EncryptionUtils.encryptFieldValue(dto, AUTHORIZATION_PASSWORD, PASSWORD_ALIGN);
    }

    @Override
    public void afterInsert(EntityDTO dto)
    {

    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord) {

        dto.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // The stored password is already encrypted. An update that leaves the field unchanged
        // therefore compares equal and skips encryption, which keeps the value from being
        // encrypted a second time.
        if(!CommonUtils.isSame(dto.getAsString(AUTHORIZATION_PASSWORD), oldRecord.getAsString(AUTHORIZATION_PASSWORD)))
        {
            EncryptionUtils.encryptFieldValue(dto, AUTHORIZATION_PASSWORD, PASSWORD_ALIGN);
        }
    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord) {

    }


}
