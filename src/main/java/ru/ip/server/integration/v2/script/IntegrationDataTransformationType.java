package ru.ip.server.integration.v2.script;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.ServerDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.XmlReader;

/**
 * Поддерживаемые типы преобразования данных
 */
public enum IntegrationDataTransformationType {
	/**
	 * Данные берутся без преобразования
	 */
	DEFAULT("default") {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException {
			return data;
		}
	},

	/**
	 * Данные берутся из узла transformationNode (для JSON и XML)
	 */
	PARAM("param") {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException {
			switch (dataType) {
				case JSON -> {
					// If the node is not found, the whole input is returned unchanged rather than
					// failing.
					return JSONUtils.getNodeElementsFromString(data, transformationNode).orElse(data);
				}
				case XML -> {
					return XmlReader.getNodeElementsFromString(data, transformationNode).orElse(data);
				}
				// Other types, such as EXCEL, have no nodes here, so the data passes through as
				// is.
				default -> {
					return data;
				}
			}
		}
	},
	/**
	 * Данные преобразуются java кодом transformationCode (предварительно берутся из узла transformationNode, если он задан)
	 */
	CODE("code") {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String transform(String data,
								String transformationNode,
								String transformationCode,
								IntegrationDataType dataType) throws IOException {
			// Node extraction runs first, so the code sees only the selected node. An empty node
			// name skips it, and so does a null result from isEmpty, since only FALSE counts.
			if (Boolean.FALSE.equals(CommonUtils.isEmpty(transformationNode))) {
				data = PARAM.transform(data, transformationNode, transformationCode, dataType);
			}
			return transformDataByCode(data, transformationCode);
		}
	};

	private final String name;

	IntegrationDataTransformationType(String name) {
		this.name = name;
	}

	public static Optional<IntegrationDataTransformationType> fromString(String inputType) {
		return Arrays
				.stream(IntegrationDataTransformationType.values())
				.filter(i -> i.getName().equalsIgnoreCase(inputType))
				.findAny();
	}

	public String getName() {
		return name;
	}

	/**
	 * Данные преобразуются java кодом transformationCode, результат берётся из атрибута "data" в ServerDTO
	 *
	 * @param data               входные данные
	 * @param transformationCode java код преобразования
	 * @return преобразованные данные
	 */
	private static String transformDataByCode(String data, String transformationCode) {
		// With no code, the data is returned as is. So CODE with empty code behaves like PARAM, or
		// like DEFAULT when no node is given.
		if (CommonUtils.isEmpty(transformationCode)) {
			return data;
		}

		ServerDTO serverDTO = new ServerDTO();
		// The code gets the input under "data". Whatever it leaves in that attribute is returned
		// as a string.
		serverDTO.set("data", data);
		return CastUtils.getStringValue(JavaInterpreter.evalBase(transformationCode, serverDTO, "data"));
	}

	public abstract String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException;
}
