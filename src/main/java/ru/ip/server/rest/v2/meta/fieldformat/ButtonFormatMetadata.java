/*
 * Adds a ButtonDTO to the default metadata. It is built from the button that CacheManager finds
 * using the format's pattern as an id or a name.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;

public class ButtonFormatMetadata extends DefaultFormatMetadata {

    ButtonDTO button;

    public ButtonFormatMetadata(FieldFormat fieldFormat) {
        super(fieldFormat);
        button = new ButtonDTO(CacheManager.getInstance().getButtonByIdOrName(fieldFormat.getPattern()));
    }

    public ButtonDTO getButton() {
        return button;
    }
}
