package ru.ip.server.logic.forms2;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.localization.LocalizationUtils;

/**
 * The details form a new display starts with: the fields of the entity grouped into sections as
 * DetailsForm places them, with the overview section first and the history section last.
 */
public class FirstDetailsForm extends DetailsForm {

    public FirstDetailsForm(Integer entityTypeId) {
        super(entityTypeId);
        List<FormSection> ordered = new ArrayList<>();
        sections.stream().filter(s -> LocalizationUtils.isOverviewSection(s.getName())).forEach(ordered::add);
        sections.stream().filter(s -> !LocalizationUtils.isOverviewSection(s.getName())
                && !LocalizationUtils.isHistorySection(s.getName())).forEach(ordered::add);
        sections.stream().filter(s -> LocalizationUtils.isHistorySection(s.getName())).forEach(ordered::add);
        for (int i = 0; i < ordered.size(); i++) {
            ordered.get(i).setOrder(i);
        }
        sections = ordered;
    }
}
