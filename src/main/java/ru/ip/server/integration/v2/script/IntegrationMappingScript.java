/*
 * Builds one integration mapping step from a stored record and supplies its input data. The
 * constructor reads the record's fields and fills in defaults. It also loads the active child
 * steps that name this step as parent within the same integration script, and each child loads its
 * own children the same way. getData fetches raw data from a file, an HTTP request or an
 * attachment, optionally transforms it and returns it as a stream. getReader wraps that stream in
 * a reader matching the data structure, readData and readNext pull elements from that reader, and
 * isMultipleRequestsCondition evaluates a configured expression to decide whether to fetch again.
 */
package ru.ip.server.integration.v2.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.request.RequestProperty;
import ru.ip.server.utils.AttachmentUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TextFileReaderUtils;

public class IntegrationMappingScript implements IntegrationMappingScriptInterface {

    private static final String UNKNOWN_DATA_GET_TYPE_MESSAGE = "Неизвестный способ получения данных: ";
    private static final String FILE_PATH_IS_NOT_SET_MESSAGE = "Не указан путь к файлу для способа получения данных " +
            "Файл(file)";
    private static final String COULD_NOT_LOAD_DATA_FROM_HTTP_MESSAGE = "Не удалось получить данные из запроса" +
            "(httpRequest)" + " с shortName '%s', по причине: %s";
    private static final String COULD_NOT_LOAD_DATA_FROM_FILE_MESSAGE = "Не удалось получить данные из файла " +
            "по пути '%s', по причине: %s";
    private static final String DEFAULT_MULTIPLE_REQUEST_CONDITION = "false";
    private static final Integer DEFAULT_MULTIPLE_LOOP_PREVENT_COUNT = 100;

    public static final String INTEGRATION_ORDER = "integrationOrder";
    public static final String DATA_GET_TYPE = "dataGetType";
    public static final String PATH_TO_FILE = "pathToFile";
    public static final String INTEGRATION_ENTITY_MAPPING = "integrationEntityMapping";
    public static final String DATA_STRUCTURE = "dataStructure";
    public static final String DATA_TRANSFORMATION_TYPE = "dataTransformationType";
    public static final String DATA_TRANSFORMATION_NODE = "dataTransformationNode";
    public static final String DATA_TRANSFORMATION_CODE = "dataTransformationCode";
    public static final String PARENT_INTEGRATION_MAPPING_SCRIPT = "parentIntegrationMappingScript";
    public static final String DO_AFTER_PARENT = "doAfterParent";
    public static final String INTEGRATION_SCRIPT = "integrationScript";
    public static final String REQUEST = "request";
    public static final String IS_ARRAY_DATA_FOR_ONE_OBJECT = "isArrayDataForOneObject";
    public static final String MULTIPLE_REQUESTS_CONDITION = "multipleRequestsCondition";
    public static final String MULTIPLE_REQUESTS_LOOP_PREVENT_COUNT = "multipleRequestsLoopPreventCount";
    public static final String USE_BATCH_WRITE = "useBatchWrite";
    public static final String ATTACHMENT = "attachment";
    public static final String TAG_PROPERTIES_NAME = "tag_properties_name";
    public static final String ITERATION_TAG = "iteration_tag";

    private final String shortName;
    private final String displayName;
    private final String integrationScript;
    private final Integer integrationOrder;
    private final IntegrationDataGetType dataGetType;
    private final String pathToFile;
    private final Integer attachment;
    private final String request;
    private final IntegrationEntityMapping integrationEntityMapping;
    private final IntegrationDataType dataStructure;
    private final IntegrationDataTransformationType transformationType;
    private final String transformationNode;
    private final String transformationCode;
    private final List<IntegrationMappingScript> coupledIntegrationMappingScripts;
    private final String parentIntegrationMappingScript;
    private final Boolean doAfterParent;
    private final Boolean isArrayDataForOneObject;
    private final String multipleRequestsCondition;
    private final Integer multipleRequestsLoopPreventCount;
    private final boolean useBatchWrite;
    private final String iterationTag;
    private final String tagPropertiesName;

    /**
     * Assignment order matters: the child query reads shortName and integrationScript,
     * setDoAfterParent reads parentIntegrationMappingScript, and iterationTag reads
     * integrationEntityMapping, so each of these must be set before the line that uses it.
     */
    public IntegrationMappingScript(EntityDTO integrationMappingScriptDto) {
        this.shortName = integrationMappingScriptDto.getShortName();
        this.displayName = integrationMappingScriptDto.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.integrationScript = integrationMappingScriptDto.getAsString(INTEGRATION_SCRIPT);
        this.integrationOrder = integrationMappingScriptDto.getAsInteger(INTEGRATION_ORDER);
        // An unrecognised or missing data get type throws IllegalArgumentException here, so such a
        // record cannot be turned into a script at all.
        this.dataGetType = setDataGetType(integrationMappingScriptDto.getAsString(DATA_GET_TYPE));
        this.pathToFile = integrationMappingScriptDto.getAsString(PATH_TO_FILE);
        this.attachment = integrationMappingScriptDto.getAsInteger(ATTACHMENT);
        this.request = integrationMappingScriptDto.getAsString(REQUEST);
        this.integrationEntityMapping = new IntegrationEntityMapping(integrationMappingScriptDto.getAsString(INTEGRATION_ENTITY_MAPPING));
        // An unrecognised or missing structure falls back to JSON, which later selects the reader
        // in getReader.
        this.dataStructure = setDataStructure(integrationMappingScriptDto.getAsString(DATA_STRUCTURE));
        // Falls back to DEFAULT, which makes getDataFromFile stream the file untouched.
        this.transformationType = setDataTransformationType(integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_TYPE));
        this.transformationNode = integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_NODE);
        this.transformationCode = integrationMappingScriptDto.getAsString(DATA_TRANSFORMATION_CODE);
        // Runs a database query per instance; each loaded child runs its own constructor and
        // query, so the whole subtree is built eagerly here.
        this.coupledIntegrationMappingScripts = setCoupledIntegrationMappingScripts();
        this.parentIntegrationMappingScript = integrationMappingScriptDto.getAsString(PARENT_INTEGRATION_MAPPING_SCRIPT);
        // Must stay after the parent assignment, because setDoAfterParent forces false when no
        // parent is set.
        this.doAfterParent = setDoAfterParent(integrationMappingScriptDto.getAsBooleanNullSub(DO_AFTER_PARENT, false));
        this.isArrayDataForOneObject = integrationMappingScriptDto.getAsBooleanNullSub(IS_ARRAY_DATA_FOR_ONE_OBJECT, false);
        // The default text "false" is special-cased in isMultipleRequestsCondition to skip the
        // interpreter entirely.
        this.multipleRequestsCondition = CommonUtils.emptySub(integrationMappingScriptDto.getAsString(MULTIPLE_REQUESTS_CONDITION), DEFAULT_MULTIPLE_REQUEST_CONDITION);
        this.multipleRequestsLoopPreventCount = CommonUtils.emptySub(integrationMappingScriptDto.getAsInteger(
                MULTIPLE_REQUESTS_LOOP_PREVENT_COUNT), DEFAULT_MULTIPLE_LOOP_PREVENT_COUNT);
        this.useBatchWrite = integrationMappingScriptDto.getAsBooleanNullSub(USE_BATCH_WRITE, false);
        // When the record leaves the iteration tag empty, the root name from the entity mapping is
        // used as the tag handed to the reader.
        this.iterationTag = CommonUtils.emptySub(integrationMappingScriptDto.getAsString(ITERATION_TAG), this.integrationEntityMapping.getIntegrationRootName());
        this.tagPropertiesName = CommonUtils.emptySub(integrationMappingScriptDto.getAsString(TAG_PROPERTIES_NAME), "");
    }

    /**
     * Passing a null parent means HTTP request parameters come only from the context variables,
     * and the repeat condition gets no parentRecord.
     */
    @Override
    public InputStream getData(Map<String, Object> contextVariables) {
        return getData(null, contextVariables);
    }

    /**
     * Узнать о том как получить данные и получить данные
     *
     * @return данные
     */
    @Override
    public InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        // Dispatch on the source type; only FILE and HTTP apply the configured transformation,
        // while ATTACHMENT bytes are returned as stored.
        if (this.getDataGetType().equals(IntegrationDataGetType.FILE)) {
            try {
                return getDataFromFile();
            } catch (IOException e) {
                // Checked I/O failures are rethrown as ServerException with the file path and
                // cause text.
                throw new ServerException(String.format(COULD_NOT_LOAD_DATA_FROM_FILE_MESSAGE, pathToFile, e.getMessage()));
            }
        } else if (this.getDataGetType().equals(IntegrationDataGetType.HTTP)) {
            try {
                return getDataFromHTTP(parentRecord, contextVariables);
            } catch (IOException | URISyntaxException e) {
                // The message reports the request shortName kept in the request field, not a URL.
                throw new ServerException(String.format(COULD_NOT_LOAD_DATA_FROM_HTTP_MESSAGE, request, e.getMessage()));
            }
        } else if (this.getDataGetType().equals(IntegrationDataGetType.ATTACHMENT)) {
            // The attachment is looked up by the numeric id read from the record's attachment
            // field.
            AttachmentFile attachmentFile = AttachmentUtils.getAttachmentFile(this.attachment);
            return new ByteArrayInputStream(attachmentFile.getData());
        }
        // Reached for any data get type other than the three handled above.
        throw new IllegalArgumentException(UNKNOWN_DATA_GET_TYPE_MESSAGE + dataGetType.getName());
    }

    @Override
    public IntegrationReader getReader(InputStream data) {
        // The reader type comes from dataStructure (JSON by default) and is positioned by
        // iterationTag and tagPropertiesName.
        return this.dataStructure.getDataReader(this.iterationTag, this.tagPropertiesName, data);
    }

    @Override
    public Element readNext(IntegrationReader reader) {
        return reader.getNext();
    }

    @Override
    public List<Element> readData(IntegrationReader reader) {
        // When one object is built from the whole array, all array elements are wrapped as a
        // single element in a one-item list; otherwise the reader's getArrayElements(1) result is
        // returned unchanged.
        if (Boolean.TRUE.equals(this.isArrayDataForOneObject)) {
            return Collections.singletonList(reader.getArrayElements());
        } else {
            return reader.getArrayElements(1);
        }
    }

    /**
     * Собрать связанные дочерние скрипты с заданным признаком doAfterParent
     *
     * @return массив со связанными дочерними Integration скриптами
     */
    public List<IntegrationMappingScript> getCoupledIntegrationMappingScripts(boolean doAfterParent) {
        // Splits children by their flag, so a caller can run one group before this step's data and
        // the other after it; a new list is returned on each call.
        return this.coupledIntegrationMappingScripts.stream()
                .filter(i -> i.getDoAfterParent().equals(doAfterParent))
                .collect(Collectors.toList());
    }

    public Boolean getDoAfterParent() {
        return doAfterParent;
    }

    public Integer getIntegrationOrder() {
        return integrationOrder;
    }

    public IntegrationEntityMapping getIntegrationEntityMapping() {
        return integrationEntityMapping;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public IntegrationDataGetType getDataGetType() {
        return dataGetType;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public IntegrationDataType getDataStructure() {
        return dataStructure;
    }

    public Integer getMultipleRequestsLoopPreventCount() {
        return multipleRequestsLoopPreventCount;
    }

    public String getTransformationNode() {
        return transformationNode;
    }

    public String getTransformationCode() {
        return transformationCode;
    }

    public boolean useBatchWrite() {
        return useBatchWrite;
    }

    /**
     * Проверка условия или запрашивать ли данные в цикле
     *
     * @return true - повторить загрузку данных, false - не повторять загрузку данных
     */
    @Override
    public Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables) {
        // Only the exact text "false", which is also the default, short-circuits; any other text,
        // even "FALSE", is evaluated by the interpreter.
        if (multipleRequestsCondition.equals(DEFAULT_MULTIPLE_REQUEST_CONDITION)) {
            return false;
        }
        ServerDTO serverDTO = new ServerDTO();
        // The expression sees parentRecord only when one was given, so a condition used on
        // top-level calls must cope with it being absent.
        if (Objects.nonNull(parentRecord)) {
            serverDTO.set("parentRecord", parentRecord);
        }
        serverDTO.set("contextVariables", contextVariables);
        // The interpreter result is converted with CastUtils.getBooleanValue, so the expression
        // need not return a Boolean object itself.
        return CastUtils.getBooleanValue(JavaInterpreter.evalCondition(multipleRequestsCondition, serverDTO));
    }

    private InputStream getDataFromHTTP(EntityDTO parentRecord, Map<String, Object> contextVariables) throws IOException, URISyntaxException {
        // Parameters go into a copy so the caller's context map is not changed; parent fields are
        // added afterwards and override same-named context entries, e.g. context {id=1} plus
        // parent {id=7} sends id=7.
        var params = new HashMap<>(contextVariables);
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(parentRecord))) {
            params.putAll(parentRecord.getFieldList());
        }
        // The request is built from the configured request shortName and the merged parameters,
        // then executed to get the response body as text.
        var responseBody = new RequestProperty(this.request, params).buildRequest().execute();
        // Unlike the file path, HTTP data always goes through transform, even for DEFAULT;
        // getBytes() encodes with the platform default charset.
        return new ByteArrayInputStream(
                transformationType.transform(responseBody, getTransformationNode(), getTransformationCode(), getDataStructure()).getBytes()
        );
    }

    /**
     * Если пришли данные из файла, то их нужно преобразовать, если необходимо
     *
     * @return преобразованные данные, если transformationType.DEFAULT то они не преобразуются
     * @throws IOException при ошибке чтения файла
     */
    private InputStream getDataFromFile() throws IOException {
        // Only null is rejected here; an empty path is passed on to the file reader.
        if (Objects.isNull(getPathToFile()))
            throw new IllegalArgumentException(FILE_PATH_IS_NOT_SET_MESSAGE);
        // With DEFAULT the file is streamed directly instead of being read whole into a string.
        if (this.transformationType.equals(IntegrationDataTransformationType.DEFAULT)) {
            return TextFileReaderUtils.getInputStreamFromFile(getPathToFile());
        }
        // Any other transformation reads the whole file as text, transforms it with the node, code
        // and structure settings, and re-encodes the result.
        return new ByteArrayInputStream(
                this.transformationType.transform(
                        TextFileReaderUtils.getStringFromFile(getPathToFile()),
                        getTransformationNode(),
                        getTransformationCode(),
                        getDataStructure()
                ).getBytes()
        );
    }

    private List<IntegrationMappingScript> setCoupledIntegrationMappingScripts() {
        // Children must be active, name this step's shortName as parent and belong to the same
        // integration script.
        return QueryUtils.select()
                .from("IntegrationMappingScript")
                .where(FieldNameConstants.IS_ACTIVE + " = 1")
                .andWhere(PARENT_INTEGRATION_MAPPING_SCRIPT + " = :pims")
                .andWhere(INTEGRATION_SCRIPT + " = :issn")
                .bind("pims", this.getShortName())
                .bind("issn", this.integrationScript)
                .getRecordList()
                .stream()
                .map(IntegrationMappingScript::new)
                .collect(Collectors.toList());
    }

    private IntegrationDataType setDataStructure(String paramFromRecord) {
        return IntegrationDataType.fromString(paramFromRecord).orElse(IntegrationDataType.JSON);
    }

    private IntegrationDataTransformationType setDataTransformationType(String inputType) {
        return IntegrationDataTransformationType.fromString(inputType).orElse(IntegrationDataTransformationType.DEFAULT);
    }

    private Boolean setDoAfterParent(Boolean doAfterParent) {
        // A step without a parent is never treated as run-after-parent, whatever the record says.
        if (CommonUtils.isEmpty(this.parentIntegrationMappingScript))
            return false;
        return doAfterParent;
    }

    private IntegrationDataGetType setDataGetType(String paramFromRecord) {
        // The offending raw value is included in the message so a bad record can be found.
        return IntegrationDataGetType.fromString(paramFromRecord).orElseThrow(() ->
                new IllegalArgumentException(UNKNOWN_DATA_GET_TYPE_MESSAGE + paramFromRecord)
        );
    }
}
