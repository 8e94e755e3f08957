/*
 * Encrypts and decrypts a single string field of an EntityDTO through AESUtils. Each call passes
 * the record's short name, a caller-supplied salt and an IV obtained from the short name, so
 * decrypting needs the same short name and salt that were used to encrypt.
 */
package ru.ip.server.utils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

public class EncryptionUtils {

    /**
     * Replaces the field value in place. A blank value is stored as null rather than encrypted.
     * Any failure is wrapped in ServerException naming the field.
     */
    public static void encryptFieldValue(EntityDTO entityDTO, String fieldName, String salt) {
        try {
            String valueToEncode = entityDTO.getAsString(fieldName);
            if (!CommonUtils.isEmpty(valueToEncode)) {
                String encrypted = AESUtils.encrypt(valueToEncode, entityDTO.getShortName(), salt, AESUtils.getIV(entityDTO.getShortName()));
                entityDTO.set(fieldName, encrypted);
            } else {
                entityDTO.set(fieldName, null);
            }
        } catch (Exception e) {
            throw new ServerException("Failed encrypt " + fieldName, e);
        }
    }

    /**
     * Returns null for an empty value. When decryption throws IllegalArgumentException after a
     * value was read, the stored value is returned unchanged. Every other failure becomes a
     * ServerException naming the field, the table and the record id.
     */
    public static String decryptValue(EntityDTO entityDTO, String fieldName, String salt) {
        String encryptedValue = null;
        try {
            encryptedValue = entityDTO.getAsString(fieldName);
            if( CommonUtils.isEmpty(encryptedValue)) {
                return null;
            }
            byte[] iv = AESUtils.getIV(entityDTO.getShortName());
            return AESUtils.decrypt(encryptedValue, entityDTO.getShortName(), salt, iv);
        } catch (IllegalArgumentException e) {
            if( encryptedValue != null ) {
                // расшифровать не удалось, возвращаем значение как есть
                return encryptedValue;
            } else {
                throw new ServerException("Failed decrypt " + fieldName + " for entityDTO '" + entityDTO.getTableName() + "' with id=" + entityDTO.getId(), e);
            }
        } catch (Exception e) {
            throw new ServerException("Failed decrypt " + fieldName + " for entityDTO '" + entityDTO.getTableName() + "' with id=" + entityDTO.getId(), e);
        }
    }
}
