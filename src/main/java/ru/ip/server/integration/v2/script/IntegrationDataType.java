/*
 * Ties each supported data format to its configured name, a file extension and a factory for the
 * IntegrationReader that parses a stream of that format. Callers resolve the format from a
 * configured name through fromString or from a file name through fromFileEnding, then call
 * getDataReader on the constant they get.
 */
package ru.ip.server.integration.v2.script;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.utils.ExcelReader;
import ru.ip.server.utils.JsonReader;
import ru.ip.server.utils.XmlReaderV2;

/**
 * Типы данных интеграции
 */
public enum IntegrationDataType {
	/**
	 * XML данные
	 */
	XML("xml", ".xml") {
		@Override
		public IntegrationReader getDataReader(String iterationTag, String tagPropertiesName, InputStream data) {
			// Only the XML reader uses iterationTag and tagPropertiesName; the JSON and Excel
			// readers are built from the stream alone.
			return new XmlReaderV2(iterationTag, tagPropertiesName, data);
		}
	},
	/**
	 * Данные формата json
	 */
	JSON("json", ".json") {
		@Override
		public IntegrationReader getDataReader(String iterationTag, String tagPropertiesName, InputStream data) {
			return new JsonReader(data);
		}
	},
	/**
	 * Таблица Excel
	 */
	EXCEL("excel", ".xlsx") {
		@Override
		public IntegrationReader getDataReader(String iterationTag, String tagPropertiesName, InputStream data) {
			return new ExcelReader(data);
		}
	};

	private final String name;
	private final String fileEnding;

	IntegrationDataType(String name, String fileEnding) {
		this.name = name;
		this.fileEnding = fileEnding;
	}

	public static Optional<IntegrationDataType> fromString(String inputType) {
		return Arrays
				.stream(IntegrationDataType.values())
				.filter(i -> i.getName().equalsIgnoreCase(inputType))
				.findAny();
	}

	/**
	 * Lowercases the file name before comparing, so "Report.XML" matches ".xml"; the Excel ending
	 * is ".xlsx", so "report.xls" gives an empty Optional.
	 */
	public static Optional<IntegrationDataType> fromFileEnding(String fullFileName) {
		return Arrays
				.stream(IntegrationDataType.values())
				.filter(i -> fullFileName.toLowerCase().endsWith(i.getFileEnding()))
				.findAny();
	}

	public String getName() {
		return name;
	}

	public String getFileEnding() {
		return fileEnding;
	}

	public abstract IntegrationReader getDataReader(String iterationTag, String tagPropertiesName, InputStream data);
}
