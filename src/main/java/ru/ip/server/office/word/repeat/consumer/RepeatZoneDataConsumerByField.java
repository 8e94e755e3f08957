/*
 * Supplies the subgrid rows of one named parameter entity as the data of a repeat zone. A missing
 * parameter only adds a warning to the context. Any gap in the chain from parameter to entity
 * description to subgrid data ends in an empty queue, not an error.
 */
package ru.ip.server.office.word.repeat.consumer;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.WordSubgridDisplayData;
import ru.ip.server.utils.ContextUtils;

public class RepeatZoneDataConsumerByField implements RepeatZoneDataConsumer {
    private final String paramName;
    private final String subgridName;
    private final Map<String, WordExportEntityDTO> params;

    public RepeatZoneDataConsumerByField(String paramName, String subgridName, Map<String, WordExportEntityDTO> params) {
        this.paramName = paramName;
        this.subgridName = subgridName;
        this.params = params;
    }

    @Override
    public Queue<WordExportEntityDTO> consumeData() {
        // The warning names the parameter and the subgrid, and lists all available parameter
        // names, comma-joined.
        if (Objects.isNull(params.get(paramName))) {
            String message = LocalizationService.getInstance().getLocalizedSystemMessage("ExcelRepeatZones.undeclaredVariable", paramName, subgridName, String.join(",", params.keySet()));
            ContextUtils.addMessage(message, MessageType.WARNING);
        }
        // Subgrid columns are requested by the physical field names of the entity that the subgrid
        // field looks up.
        return Optional.ofNullable(params.get(paramName))
                .flatMap(WordExportEntityDTO::getEntityDescription)
                .flatMap(ed -> DisplayWordExportEngine.getSubgridData(params.get(paramName), ed, subgridName,
                        CacheManager.getInstance().getEntityDescription(ed.getEntityField(subgridName).getFieldFormat().getLookupEntity()).getPhysicalFieldNames()))
                .map(WordSubgridDisplayData::getWordData)
                .map(LinkedList::new)
                .orElseGet(LinkedList::new);
    }
}
