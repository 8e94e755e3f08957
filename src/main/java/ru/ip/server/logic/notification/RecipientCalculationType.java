/*
 * Ways a recipient list is computed; NotificationRecipient defaults to CODE.
 */
package ru.ip.server.logic.notification;

public enum RecipientCalculationType {
    FIELD, CODE, ADDRESS_FIELD;

    private RecipientCalculationType(){

    }
}
