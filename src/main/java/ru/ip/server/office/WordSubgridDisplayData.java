/*
 * Wraps subgrid records into Word export DTOs bound to the lookup entity description, and gives
 * back either the DTOs or each DTO's display record. The wrapping happens once, in the
 * constructor.
 */
package ru.ip.server.office;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.WordExportEntityDTO;

// здесь данные сабгрида с использованием механизма Display
public class WordSubgridDisplayData {
	private final List<WordExportEntityDTO> wordExportList; // данные сабгрида с использованием механизма Display
	private final EntityDescription lookupEntityDescription;

	public WordSubgridDisplayData(EntityDescription lookupEntityDescription, List<EntityDTO> recordList) {
		super();
		// The description must be set before setRecordList, since its lambda reads this field for
		// each DTO.
		this.lookupEntityDescription = lookupEntityDescription;
		this.wordExportList = setRecordList(recordList); 
	}

	public List<EntityDTO> getDisplayRecordList() {
		// A fresh list is built on each call by taking the display record from each stored DTO, in
		// the original order.
		return wordExportList.stream().map(WordExportEntityDTO::getDisplayRecord).collect(Collectors.toList());
	}

	public List<WordExportEntityDTO> getWordData() {
		return wordExportList;
	}

	public EntityDescription getLookupEntityDescription() {
		return lookupEntityDescription;
	}

	private List<WordExportEntityDTO> setRecordList(List<EntityDTO> recordList) {
		// Only the field list of each record is passed on; an empty input yields an empty list and
		// a null input throws.
		return recordList.stream().map(e -> new WordExportEntityDTO(lookupEntityDescription, e.getFieldList())).collect(Collectors.toList());
	}
}
