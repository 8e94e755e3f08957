/*
 * Orders the create commands of a set of relations so that each one comes after the relations its
 * command names. The constructor builds three maps in sequence, each read by the next step: name
 * to command, name to the other names that its command mentions, and a depth-first ordering kept
 * in insertion order.
 */
package ru.ip.server.database.sql;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.ip.server.database.meta.RelationDefinition;

public class ViewCommandCascadeSorter {

    private final Map<String, String> viewNameToCommandMap;
    private final Map<String, List<String>> viewNameToDependViewNamesMap;
    private final Map<String, String> cascadeViewNameToCommandMap;

    public ViewCommandCascadeSorter(List<RelationDefinition> dependRelations) {
        viewNameToCommandMap = createViewNameToCommandMap(dependRelations);
        viewNameToDependViewNamesMap = createViewNameToDependViewNamesMap();
        cascadeViewNameToCommandMap = createCascadeViewNameToCommandMap();
    }

    public Collection<String> getSortedByCascadeCommands() {
        return cascadeViewNameToCommandMap.values();
    }

    private Map<String, String> createViewNameToCommandMap(List<RelationDefinition> dependRelations) {
        // Only the first relation of each name is kept, because without this filter
        // Collectors.toMap would throw on a duplicate name.
        return Collections.unmodifiableMap(dependRelations.stream().filter(distinctByKey(RelationDefinition::getRelName)).
                collect(Collectors.toMap(RelationDefinition::getRelName, DDLEngine::generateCreateRelationCommand)));
    }

    private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // ConcurrentHashMap key sets reject null, so a relation with a null name fails here with a
        // NullPointerException.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    private Map<String, List<String>> createViewNameToDependViewNamesMap() {
        return Collections.unmodifiableMap(viewNameToCommandMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> viewNameToCommandMap.keySet().stream().filter(s -> !s.equals(e.getKey())).
                        filter(s -> e.getValue().matches("(?s).*\\b" + String.format("\\Q%s\\E", s) + "\\b.*")).
                        collect(Collectors.toList()))).entrySet().stream().
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    private Map<String, String> createCascadeViewNameToCommandMap() {
        LinkedHashMap<String, String> commands = new LinkedHashMap<>();
        // Visit order is that of the map's keys, which toMap does not fix, so only the order
        // between dependent commands is guaranteed.
        viewNameToDependViewNamesMap.keySet().forEach(v -> cascadeCheckAndAddCommand(v, commands));
        return Collections.unmodifiableMap(commands);
    }

    private void cascadeCheckAndAddCommand(String viewName, LinkedHashMap<String, String> commands) {
        // Missing dependencies are added first, recursively, so a view's command always follows
        // those of the views it names. The graph must be acyclic: with A naming B and B naming A,
        // the calls recurse until the stack overflows.
        if (!commands.keySet().containsAll(viewNameToDependViewNamesMap.get(viewName))) {
            viewNameToDependViewNamesMap.get(viewName).stream().filter(v -> !commands.containsKey(v)).
                    filter(v -> viewNameToDependViewNamesMap.get(viewName).contains(v)).
                    collect(Collectors.toList()).forEach(v -> cascadeCheckAndAddCommand(v, commands));
        }
        if (!commands.containsKey(viewName)) commands.put(viewName, viewNameToCommandMap.get(viewName));
    }

}
