/*
 * Wraps one button as a ButtonDTO for a table row; the no-argument constructor leaves it null.
 */
package ru.ip.server.rest.v2.response.dto;

import ru.ip.server.logic.forms.Button;

public class RowButtonsDTO {
    private ButtonDTO button;

    public RowButtonsDTO(){ }

    public RowButtonsDTO(Button button){
        this.button = new ButtonDTO(button);
    }

    public ButtonDTO getButton() {
        return button;
    }
}
