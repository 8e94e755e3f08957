/*
 * Builds the table-name-to-updater registry at runtime: Reflections finds subtypes of
 * CacheUpdaterClass in its package, each is built through its no-argument constructor, and unless
 * some table name is claimed twice, every name maps to its updater in an unmodifiable map.
 */
package ru.ip.server.cache.reflection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public final class ReflectCacheUpdaterCollector {

    private static final String DUPLICATES_ERROR_MESSAGE = "There are duplicates in CacheUpdaters' table names '%s'";
    private static final String COULD_NOT_CREATE_CACHE_UPDATER_INSTANCE_MESSAGE = "Could not create cache updater instance of '%s'";

    private static final Log log = Log.getLogger(ReflectCacheUpdaterCollector.class.getName());

    private static final Class<CacheUpdaterClass> mainClass = CacheUpdaterClass.class;

    private ReflectCacheUpdaterCollector() {}

    public static Map<String, CacheUpdaterClass> collectUpdaters() {
        // Only classes under this package prefix are scanned for subtypes.
        Reflections reflections = new Reflections(mainClass.getPackage().getName(), new Scanner[]{});
        List<CacheUpdaterClass> updaters = reflections.getSubTypesOf(mainClass).stream()
                .map(ReflectCacheUpdaterCollector::createInstance)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Duplicates are checked first because Collectors.toMap would otherwise throw
        // IllegalStateException on the first repeated key instead of this message listing every
        // repeated name.
        Set<String> duplicates = collectDuplicates(updaters);
        if (duplicates.isEmpty()) {
            return updaters.stream()
                    .flatMap(updater -> updater.getTables().stream()
                            .map(name -> Collections.singletonMap(name, updater))
                            .flatMap(map -> map.entrySet().stream()))
                    .collect(Collectors.collectingAndThen(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue), Collections::unmodifiableMap));
        } else {
            throw new ServerException(String.format(DUPLICATES_ERROR_MESSAGE, duplicates));
        }
    }

    /**
     * Counts every table name across all updaters, so RULE listed by two updaters, or twice by
     * one, counts 2 and is returned; names compare exactly, so rule and RULE are distinct.
     */
    private static Set<String> collectDuplicates(List<CacheUpdaterClass> updaters) {
        return updaters.stream()
                .flatMap(updater -> updater.getTables().stream())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
                .filter(m -> m.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Needs an accessible no-argument constructor; a class that cannot be built, such as an
     * abstract one, is logged as a warning and skipped rather than failing the scan.
     */
    private static Optional<CacheUpdaterClass> createInstance(Class<? extends CacheUpdaterClass> clazz) {
        try {
            return Optional.of(clazz.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            log.warn(String.format(COULD_NOT_CREATE_CACHE_UPDATER_INSTANCE_MESSAGE, clazz.getSimpleName()));
            return Optional.empty();
        }
    }
}
