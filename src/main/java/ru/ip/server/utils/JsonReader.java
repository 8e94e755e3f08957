/*
 * Turns JSON text or a stream into a tree of Element objects, either all at once through getData
 * or piece by piece, one top-level object at a time, through the IntegrationReader methods. A
 * single Jackson streaming parser holds the reader's position. Each object or array it reaches is
 * read whole into a tree string, parsed again with a fresh parser and walked token by token, so
 * every ObjectElement and ListElement carries its raw JSON text as well as its children. Once a
 * structure is built, the caller's parser is advanced one token so it rests on whatever follows.
 * Top-level objects are numbered from the running count field; objects nested in objects get 0,
 * and objects inside arrays read by getArray are numbered from 1 within that array.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.logging.Log;

public class JsonReader implements IntegrationReader {

    private final static Log log = Log.getLogger(JsonReader.class.getName());

    /**
     * These texts are logged and also start the ServerException messages; all helpers except close
     * append the IOException message.
     */
    private final static String COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE ="Не удалось закрыть чтение данных JSON";
    private final static String COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE ="Не удалось получить имя параметра json : ";
    private final static String COULD_NOT_READ_DATA_ERROR_MESSAGE ="Не удалось прочитать данные : ";
    private final static String COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE ="Не удалось создать читатель данных JSON";
    private final static String COULD_NOT_READ_VALUE_ERROR_MESSAGE ="Не удалось прочитать значение параметра : ";

    /**
     * Shared cursor over the whole input, moved by hasNext, getNext and both getArrayElements
     * methods; it is closed once hasNext finds no further structure, or when the no-argument
     * getArrayElements has read the rest.
     */
    private final JsonParser parser;

    /**
     * Last number given to a top-level object; the pre-increment gives 1 to the first object, and
     * numbering carries on across getNext and getArrayElements calls.
     */
    private int count = 0;

    public JsonReader(String data){
        // Encodes the text as UTF-8 bytes so the stream constructor's parser reads the same
        // characters.
        this(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }

    public JsonReader(InputStream data){
        // The ObjectMapper codec is needed by readValueAsTree, which fails without one; the first
        // nextToken puts the parser on the opening token that getData and hasNext inspect.
        this.parser = createParser(data);

        ObjectMapper mapper = new ObjectMapper();
        parser.setCodec(mapper);
        getNextToken(parser);
    }

    private boolean hasNext(JsonParser parser){
        // True only while the parser is open and rests on START_OBJECT or START_ARRAY; anything
        // else ends iteration and closes the parser, so later calls return false through the
        // isClosed check.
        boolean has = !parser.isClosed() && !parser.currentToken().equals(JsonToken.END_ARRAY) && parser.currentToken().isStructStart();

        if (!has && !parser.isClosed()){
            close(parser);
        }

        return has;
    }

    @Override
    public boolean hasNext() {
        // Steps into an array so the current token becomes its first element; for [{...},{...}]
        // the first call moves from START_ARRAY to the first START_OBJECT.
        if (JsonToken.START_ARRAY.equals(parser.currentToken())){
            getNextToken(parser);
        }

        return hasNext(parser);
    }

    @Override
    public Element getNext(){
        // getObject throws unless the parser rests on START_OBJECT, so hasNext must be called
        // first; afterwards the parser sits on the token following the object.
        return getObject(parser, ++count, null);
    }

    @Override
    public List<Element> getArrayElements(int numOfElements) {
        // Returns an empty list when nothing is left, and by then hasNext has closed the parser.
        if (!hasNext()){
            return Collections.emptyList();
        }

        // Enters a further array level if, after hasNext, the current token is still START_ARRAY.
        if (parser.currentToken().equals(JsonToken.START_ARRAY)){
            getNextToken(parser);
        }

        List<Element> objects = new ArrayList<>();
        int i = 0;

        boolean check=false;
        // The loop runs while an object is available and, with a positive limit, fewer than that
        // many have been read; a limit below 1 reads all. With five objects left and a limit of 2,
        // it returns the next two, and a later call resumes at the third.
        if (numOfElements > 0 && i < numOfElements && hasNext()){
            check=true;
        }else if (numOfElements < 1 && hasNext()){
            check=true;
        }

        while (check){
            objects.add(getObject(parser, ++count, null));
            i++;

            // When the limit is reached, the test short-circuits before calling hasNext, so the
            // parser stays open; running out of input closes it.
            if (numOfElements < 1 && hasNext()){
                check=true;
            }else if (numOfElements > 0 && i < numOfElements && hasNext()){
                check=true;
            }else{
                check=false;
            }
        }

        return objects;
    }

    @Override
    public ListElement getArrayElements() {
        // Reads the whole current value as text and closes the shared parser, so this reader
        // yields nothing afterwards; the text is then parsed again to collect its top-level
        // objects.
        String string = readValueAsTree(parser);
        close(parser);
        JsonParser arrayParser = createParser(string);

        ObjectMapper mapper = new ObjectMapper();
        arrayParser.setCodec(mapper);
        // The first token is START_ARRAY; for [] the step inside lands on END_ARRAY, the loop
        // never runs and an empty list comes back.
        getNextToken(arrayParser);

        if (hasNext(arrayParser)){
            if (arrayParser.currentToken().equals(JsonToken.START_ARRAY)){
                getNextToken(arrayParser);
            }

            List<Element> objects = new ArrayList<>();

            while (hasNext(arrayParser)) {
                objects.add(getObject(arrayParser, ++count, null));
            }

            return new ListElement("root_array", string, objects);
        }
        // Reached only when the value read does not start with { or [.
        return new ListElement("root_array", string, Collections.emptyList());
    }

    public Element getData() {
        // A root object becomes ObjectElement number 1 with no name and a root array becomes a
        // ListElement; any other current token raises ServerException.
        if (parser.currentToken().equals(JsonToken.START_OBJECT)){
             return getObject(parser, 1, null);
        }
        if (parser.currentToken().equals(JsonToken.START_ARRAY)) {
            return getArray(parser);
        }
        throw new ServerException("Некорректная структура json файла или неправильный вызов метода getData");
    }

    private Element getArray(JsonParser parser) {

        if (parser.currentToken().equals(JsonToken.START_ARRAY)) {

            // Taken while the parser rests on START_ARRAY; for an array held in an object field
            // this is the field name.
            String name = getCurrentName(parser);
            // readValueAsTree leaves the caller's parser on the array's END_ARRAY, which the
            // getNextToken after the loop steps past.
            String string = readValueAsTree(parser);

            JsonParser arrayParser = createParser(string);

            ObjectMapper mapper = new ObjectMapper();
            arrayParser.setCodec(mapper);
            getNextToken(arrayParser);

            // The second advance lands on the first element, or on END_ARRAY for an empty array.
            JsonToken token = getNextToken(arrayParser);
            List<Element> elements = new ArrayList<>();

            int arrayCount = 0;
            // Each branch must leave arrayParser on the next element: getObject and getArray
            // advance past their own closing token, and primitives advance here. [5,{},[1]] yields
            // a ValueElement, an ObjectElement numbered 1 and a nested ListElement; only objects
            // raise arrayCount.
            while (!token.equals(JsonToken.END_ARRAY)){
                token = arrayParser.currentToken();
                if (token.equals(JsonToken.START_OBJECT)) {
                    arrayCount++;
                    elements.add(getObject(arrayParser, arrayCount, null));
                    continue;
                }
                if (token.equals(JsonToken.START_ARRAY)) {
                    elements.add(getArray(arrayParser));
                    continue;
                }
                if (!token.equals(JsonToken.END_ARRAY)) {
                    elements.add(getPrimitiveElement(arrayParser));
                    token = getNextToken(arrayParser);
                }
            }

            getNextToken(parser);
            return new ListElement(name, string, elements);
        }
        throw new ServerException("Неправильный вызов метода getArray()");
    }

    private ObjectElement getObject(JsonParser parser, Integer count, String name){
        if (parser.currentToken().equals(JsonToken.START_OBJECT)) {

            String string = readValueAsTree(parser);
            JsonParser objectParser = createParser(string);

            ObjectMapper mapper = new ObjectMapper();
            objectParser.setCodec(mapper);

            getNextToken(objectParser); // первая фигурная скобка
            getNextToken(objectParser); // первое поле

            // False for {}, whose second token is END_OBJECT, so an empty object yields no params.
            boolean openedObject = Boolean.FALSE.equals(objectParser.currentToken().equals(JsonToken.END_OBJECT));

            List<Element> params = new ArrayList<>();

            // Each pass starts one token before a value; the first getNextToken moves onto it and
            // steps over a FIELD_NAME when one comes first. For {"a":1,"b":{"c":2},"d":3}: 1 is
            // added as a primitive; b's object is read recursively and leaves the parser on
            // FIELD_NAME d; the continue lets the next pass reach 3; END_OBJECT then ends the
            // loop.
            while (openedObject){
                JsonToken token = getNextToken(objectParser);

                if (token.equals(JsonToken.FIELD_NAME)){
                    token = getNextToken(objectParser);
                }

                if(token.isStructStart()) {
                    if (token.equals(JsonToken.START_OBJECT)){
                        // The name is read while the parser still rests on the nested
                        // START_OBJECT, which reports the field name.
                        params.add(getObject(objectParser, 0, getCurrentName(objectParser)));
                    } else if (token.equals(JsonToken.START_ARRAY)){
                        params.add(getArray(objectParser));
                    }

                    // The recursive call has already moved past the nested structure; if the next
                    // token is END_OBJECT, the check below ends the loop.
                    token = objectParser.getCurrentToken();

                    if (token.equals(JsonToken.FIELD_NAME)){
                        continue;
                    }
                }

                if (token.equals(JsonToken.END_OBJECT)){
                    openedObject = false;
                    getNextToken(objectParser);

                    continue;
                }

                if (!objectParser.isClosed()){
                    params.add(getPrimitiveElement(objectParser));
                }
            }

            // The caller's parser was left on this object's END_OBJECT by readValueAsTree; this
            // step moves it to the next sibling or closing token, which hasNext and getArray
            // inspect.
            getNextToken(parser);
            return new ObjectElement(name, params, string, count);
        }
        throw new ServerException("Неправильный вызов метода getObject()");
    }

    private Element getPrimitiveElement(JsonParser parser){
        // Builds a ValueElement holding the name, a name:value fragment and the typed value.
        // Integers are read as long and decimals as double, so a field age with value 30 gives the
        // fragment "age":30 and the value 30L; any other token raises ServerException.
        JsonToken token = parser.currentToken();
        switch (token){
            case VALUE_NULL: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":null", null);
            }
            case VALUE_FALSE: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":false", false);
            }
            case VALUE_TRUE: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":true", true);
            }
            case VALUE_NUMBER_INT: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":" + getValueAsLong(parser), getValueAsLong(parser));
            }
            case VALUE_NUMBER_FLOAT: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":" + getValueAsDouble(parser), getValueAsDouble(parser));
            }
            case VALUE_STRING: {
                return new ValueElement(getCurrentName(parser), "\"" + getCurrentName(parser) + "\":\"" + getValueAsString(parser) + "\"", getValueAsString(parser));
            }
            default: throw new ServerException("Неподдерживаемый формат значения параметра при чтении json: " + token);
        }
    }

    private double getValueAsDouble(JsonParser parser){
        // Like the other helpers below, it logs the IOException and rethrows it as an unchecked
        // ServerException, so callers need no try blocks.
        try {
            return parser.getValueAsDouble();
        } catch (IOException e){
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    private String getValueAsString(JsonParser parser){
        try {
            return parser.getValueAsString();
        } catch (IOException e){
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    private long getValueAsLong(JsonParser parser){
        try {
            return parser.getValueAsLong();
        } catch (IOException e){
            log.error(COULD_NOT_READ_VALUE_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_VALUE_ERROR_MESSAGE + e.getMessage());
        }
    }

    private String readValueAsTree(JsonParser parser){
        try {
            // Consumes the whole structure that begins at the current token and returns its JSON
            // text; the parser is left on the closing token.
            return parser.readValueAsTree().toString();
        } catch (IOException e){
            log.error(COULD_NOT_READ_DATA_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_DATA_ERROR_MESSAGE + e.getMessage());
        }
    }

    private JsonParser createParser(InputStream data){
        JsonFactory factory = new JsonFactory();

        try {
            return factory.createParser(data);
        } catch (IOException e){
            log.error(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE + e.getMessage());
        }
    }

    private JsonParser createParser(String data){
        JsonFactory factory = new JsonFactory();

        try {
            return factory.createParser(data);
        } catch (IOException e){
            log.error(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_JSON_READER_ERROR_MESSAGE + e.getMessage());
        }
    }

    private JsonToken getNextToken(JsonParser parser){
        try {
            // Jackson returns null here once the input is exhausted.
            return parser.nextToken();
        } catch (IOException e){
            log.error(COULD_NOT_READ_DATA_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_DATA_ERROR_MESSAGE + e.getMessage());
        }
    }

    private String getCurrentName(JsonParser parser){
        try {
            return parser.getCurrentName();
        } catch (IOException e){
            log.error(COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_READ_CURRENT_NAME_ERROR_MESSAGE + e.getMessage());
        }
    }

    private void close(JsonParser parser){
        try {
            parser.close();
        } catch (IOException e){
            log.error(COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE, e);
            // Unlike the other helpers, this message leaves out the IOException text, which only
            // goes to the log.
            throw new ServerException(COULD_NOT_STOP_READ_DATA_ERROR_MESSAGE);
        }
    }
}
