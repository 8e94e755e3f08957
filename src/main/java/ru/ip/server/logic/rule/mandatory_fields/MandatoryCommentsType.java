/*
 * Defines the ways a mandatory-fields rule treats comment-list fields. Each constant takes the
 * names of empty mandatory fields found by the rule and may return them with comment-list field
 * names added. Each constant carries a lowercase code that fromString matches and toString
 * returns. MandatoryFieldsRule picks a constant from the rule's "mandatory_comments_type" value
 * and falls back to NOT_MANDATORY. MANDATORY_WITH_PREFIX delegates to MANDATORY, so both return
 * the same list for the same input.
 */
package ru.ip.server.logic.rule.mandatory_fields;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.CommonUtils;

public enum MandatoryCommentsType {

    NOT_MANDATORY("not") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            // псевдо тип, не влияет на проверку обязательных полей
            return emptyFields;
        }
    },

    MANDATORY("mandatory") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            // Builds a new list: the incoming names followed by every COMMENT_LIST-widget field
            // whose value on the record is empty. NOT_MANDATORY hands it back unchanged, so the
            // later add works on this collected list and not on the caller's list.
            List<String> emptyFieldsList = NOT_MANDATORY.enrichEmptyFields(description,
                    Stream.concat(
                            emptyFields.stream(),
                            description.getFieldList()
                                    .values().stream()
                                    .filter(field -> field.getFieldFormat().getWidgetType().equals(WidgetType.COMMENT_LIST))
                                    .map(EntityField::getFieldName)
                                    .filter(fieldName -> CommonUtils.isEmpty(record.get(fieldName)))
                    )
                            .collect(Collectors.toList()),
                    record);

            // Only the first COMMENT_LIST field in the description's iteration order is checked
            // against last_comment.
            Optional<EntityField> commentField = description.getFieldList()
                    .values().stream()
                    .filter(field -> field.getFieldFormat().getWidgetType().equals(WidgetType.COMMENT_LIST))
                    .findFirst();
            // если last_comment пуст, то поле списка комментариев добавляется в незаполненные
            if (commentField.isPresent()) {
                // The test reads the record's "last_comment" value rather than the comment field's
                // own value. For example, a filled comment field with an empty last_comment is
                // still reported. The contains check keeps the name from being listed twice when
                // the concat step already added it.
                if(Boolean.TRUE.equals(CommonUtils.isEmpty(record.getAsString("last_comment")))
                        && !emptyFieldsList.contains(commentField.get().getFieldName())) {
                    emptyFieldsList.add(commentField.get().getFieldName());
                }
            }
            return emptyFieldsList;
        }
    },

    /**
     * Field checking is identical to MANDATORY; the prefix itself is kept and passed on by the
     * rule, not handled here.
     */
    MANDATORY_WITH_PREFIX("prefix") {
        @Override
        public List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record) {
            return MANDATORY.enrichEmptyFields(description, emptyFields, record);
        }
    };

    /**
     * Lowercase code used for both parsing and display.
     */
    private final String string;
    MandatoryCommentsType(String string) {
        this.string = string;
    }

    public abstract List<String> enrichEmptyFields(EntityDescription description, List<String> emptyFields, EntityDTO record);

    /**
     * Compares against each constant's code, ignoring case, so "Mandatory" gives MANDATORY. An
     * unknown string, or null (equalsIgnoreCase returns false), gives an empty Optional.
     */
    public static Optional<MandatoryCommentsType> fromString(String inputString) {
        return Arrays.stream(MandatoryCommentsType.values())
                .filter(type -> type.toString().equalsIgnoreCase(inputString))
                .findFirst();
    }

    @Override
    public String toString() {
        return string;
    }
}
