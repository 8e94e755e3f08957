/*
 * Fixed permissions for the account view: update and form editing allowed, create and delete
 * denied, with one save button looked up by name in the cache.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.Collections;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.forms.Button;

public class AccountAccessDto extends AccessDTO {

    private static final String SAVE_ACCOUNT = "SAVE_ACCOUNT";

    public AccountAccessDto() {
        canEditForms = true ;
        canUpdate = true ;
        canDelete = false ;
        canCreate = false ;
        Button saveAccountButton = CacheManager.getInstance().getButtonByIdOrName(SAVE_ACCOUNT);
        this.buttons = Collections.singletonList(new ButtonDTO(saveAccountButton));
    }
}
