package ru.ip.server.utils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

import ru.ip.server.logging.Log;

/**
 * Lists the server's own classes and describes their methods for the class library metadata.
 */
public class ReflectionUtils {

    private static final Log log = Log.getLogger(ReflectionUtils.class.getName());

    private static final String CLASS_SUFFIX = ".class";

    /**
     * A path ending in ".class" names one class. Otherwise all top-level classes of the package
     * are returned, with those of its subpackages when includeSubPackages is set.
     */
    public static List<Class<?>> findAllClassesOfApplicationPackage(String path, Boolean includeSubPackages) {
        if (path.endsWith(CLASS_SUFFIX)) {
            try {
                return Collections.singletonList(Class.forName(path.substring(0, path.length() - CLASS_SUFFIX.length())));
            } catch (ClassNotFoundException e) {
                log.error("Class " + path + " not found", e);
                return Collections.emptyList();
            }
        }
        Reflections reflections = new Reflections(path, Scanners.SubTypes.filterResultsBy(name -> true));
        return new ArrayList<>(reflections.getSubTypesOf(Object.class)).stream()
                .filter(clazz -> !clazz.isMemberClass() && !clazz.isAnonymousClass() && !clazz.isSynthetic())
                .filter(clazz -> includeSubPackages || path.equals(clazz.getPackage().getName()))
                .sorted(Comparator.comparing(Class::getName))
                .collect(Collectors.toList());
    }

    /**
     * The method name with its simple parameter types, e.g. "isEmpty(String)".
     */
    public static String buildSimpleMethodName(Method method) {
        return method.getName() + "(" + Arrays.stream(method.getGenericParameterTypes())
                .map(ReflectionUtils::getSimpleGenericTypeName)
                .collect(Collectors.joining(", ")) + ")";
    }

    /**
     * The type without package names, e.g. "List<String>" for java.util.List<java.lang.String>.
     */
    public static String getSimpleGenericTypeName(Type type) {
        if (type instanceof Class) {
            return ((Class<?>) type).getSimpleName();
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            return getSimpleGenericTypeName(parameterizedType.getRawType()) + "<" + Arrays.stream(parameterizedType.getActualTypeArguments())
                    .map(ReflectionUtils::getSimpleGenericTypeName)
                    .collect(Collectors.joining(", ")) + ">";
        }
        return type.getTypeName().replaceAll("[a-zA-Z0-9_$]+\\.", "");
    }
}
