/*
 * Describes a class for a JSON response: its simple name plus a list of its public, non-synthetic
 * methods, each reduced to a method name and a generic return type string. The constructor does
 * all the reflection once, so the getters only return stored values.
 */
package ru.ip.server.rest.v2.response.classlibrary;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.utils.ReflectionUtils;

public class ClassLibraryClassMetaResponse {

    private final String name;
    private final List<ClassLibraryMethodMetaResponse> methods;

    public ClassLibraryClassMetaResponse(Class<?> clazz) {
        this.name = clazz.getSimpleName();
        // Class.getMethods returns public methods including inherited ones, so for a class the
        // methods of Object appear as well.
        this.methods = buildMethodsPartOfResponse(clazz.getMethods());
    }

    /**
     * Serialized under the JSON key "class" instead of "name".
     */
    @JsonProperty("class")
    public String getName() {
        return name;
    }

    public List<ClassLibraryMethodMetaResponse> getMethods() {
        return methods;
    }

    /**
     * Overloads produce separate entries with the same name, and the stable sort leaves them in
     * the order getMethods gave.
     */
    private static List<ClassLibraryMethodMetaResponse> buildMethodsPartOfResponse(Method[] declaredMethods) {
        return Arrays.stream(declaredMethods)
                .filter(m -> !m.isSynthetic()) //без синтетических методов
                .filter(m -> Modifier.isPublic(m.getModifiers())) //только публичные методы
                .map(method ->
                        new ClassLibraryMethodMetaResponse(
                                ReflectionUtils.buildSimpleMethodName(method),
                                ReflectionUtils.getSimpleGenericTypeName(method.getGenericReturnType())
                        )
                )
                .sorted(Comparator.comparing(ClassLibraryMethodMetaResponse::getName))
                .collect(Collectors.toList());
    }
}
