/*
 * Wraps subgrid records into Excel export DTOs bound to the lookup entity description, and gives
 * back either the DTOs or each DTO's display record. The wrapping happens once, in the
 * constructor.
 */
package ru.ip.server.office;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.ExcelExportEntityDTO;

// здесь данные сабгрида с использованием механизма Display
public class ExcelSubgridDisplayData {
	private final List<ExcelExportEntityDTO> excelExportList; // данные сабгрида с использованием механизма Display
	private final EntityDescription lookupEntityDescription;
	
	public ExcelSubgridDisplayData(EntityDescription lookupEntityDescription, List<EntityDTO> recordList) {
		super();
		// The description must be assigned before setRecordList runs, because its lambda reads
		// this field for every DTO.
		this.lookupEntityDescription = lookupEntityDescription;
		this.excelExportList = setRecordList(recordList);
	}

	public List<EntityDTO> getDisplayRecordList() {
		// Builds a new list on each call by taking the display record from each stored DTO, in the
		// original record order.
		return excelExportList.stream().map(ExcelExportEntityDTO::getDisplayRecord).collect(Collectors.toList());
	}

	public List<ExcelExportEntityDTO> getExcelData() {
		return excelExportList;
	}

	public EntityDescription getLookupEntityDescription() {
		return lookupEntityDescription;
	}

	private List<ExcelExportEntityDTO> setRecordList(List<EntityDTO> recordList) {
		// Only each record's field list is carried over; an empty input gives an empty list and a
		// null input throws.
		return recordList.stream().map(e -> new ExcelExportEntityDTO(lookupEntityDescription, e.getFieldList())).collect(Collectors.toList());
	}
}
