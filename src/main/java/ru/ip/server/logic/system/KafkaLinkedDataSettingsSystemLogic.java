/*
 * Validates sys_kafkaLinkedDataSettings records before insert and before update. The QUERY check
 * is case-insensitive, and when the link type matches it, linkedDataQuery must be non-empty. The
 * query is then compiled as a Java assignment to a String variable and scanned for calls on
 * ContextUtils. Such calls only add a warning message and do not stop the save. Other link types
 * pass without checks, and the after-hooks do nothing.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.reconciliation.ReconciliationType;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "sys_kafkaLinkedDataSettings")
public class KafkaLinkedDataSettingsSystemLogic implements SystemLogicInterface {

    public static final String LINK_TYPE = "linkType";
    public static final String LINKED_DATA_QUERY = "linkedDataQuery";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validate(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        validate(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    private void validate(EntityDTO entityDTO) {
        // The enum name is compared with equalsIgnoreCase, so "query" or "Query" also triggers the
        // checks, while a null linkType yields false and skips validation entirely.
        if (ReconciliationType.QUERY.name().equalsIgnoreCase(entityDTO.getAsString(LINK_TYPE))) {
            String linkedDataQuery = entityDTO.getAsString(LINKED_DATA_QUERY);
            if (CommonUtils.isEmpty(linkedDataQuery)) {
                throw new ValidationException("Укажите запрос для выборки связанных данных");
            }
            // The query is wrapped as "String __query = <query>" after carriage returns, newlines
            // and tabs become spaces, so a query "a\n+ b" is checked as "String __query = a + b".
            // The table name, key, field name, the String type, the __query name and an EntityDTO
            // declaration named by CodeExecutorVariable.RECORD go along with it.
            JavaCodeValidator.builtClassAndValidateScript(
                    String.class.getSimpleName() + " __query = " + linkedDataQuery
                            .replace("\r", " ")
                            .replace("\n", " ")
                            .replace("\t", " "),
                    entityDTO.getTableName(),
                    entityDTO.getKeyValue(),
                    LINKED_DATA_QUERY,
                    String.class.getSimpleName(), "__query",
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorVariable.RECORD.getVarName()
            );
            // Проверяение кода запроса на неправильное использование запуска скриптов
            List<String> warnClassNames = Stream.of(ContextUtils.class)
                    .map(Class::getSimpleName)
                    .map(n -> n + ".")
                    .collect(Collectors.toList());
            // Matching is a plain substring test on "ContextUtils.", so each class prefix adds at
            // most one warning however often it appears.
            warnClassNames.forEach(classPrefix -> {
                if (linkedDataQuery.contains(classPrefix)){
                    ContextUtils.addMessage("Использование методов класса " +
                            classPrefix +
                            "* может привести к не корректным результатам, т.к. вычисление запроса к связанным данным выполняется от имени фонового процесса.",
                            MessageType.WARNING);
                }
            });
        }
    }
}
