package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.thirdparty.grapth.BFSAlgorithm;
import ru.ip.server.thirdparty.grapth.Graph;
import ru.ip.server.thirdparty.grapth.TarjanAlgorithm;

public class GraphUtils {

    private GraphUtils() {
    }

    public static <T> List<T> getPath(List<Pair<T, T>> relations, T fromPoint, T toPoint) {
        BidiMap<Integer, T> nodeIdMap = getNodeIdMap(relations);
        List<Pair<Integer, Integer>> nodeRelations = getNodeIdRelations(relations, nodeIdMap);
        // getKey returns null for a point that appears in no relation. getPathInternal turns that
        // into an empty list.
        List<Integer> internalPath = getPathInternal(nodeRelations, nodeIdMap.size(), nodeIdMap.getKey(fromPoint), nodeIdMap.getKey(toPoint));
        if (CommonUtils.isEmpty(internalPath)) {
            return new ArrayList<>();
        }
        // Node ids are mapped back to the caller's objects in the order of internalPath.
        return internalPath.stream().map(nodeIdMap::get).collect(Collectors.toList());
    }

    /**
     * Получаем все контуры в графе (сильно связные компоненты из более чем одной вершины).
     */
    public static <T> List<List<T>> getLoops(List<Pair<T, T>> relations) {
        BidiMap<Integer, T> nodeIdMap = getNodeIdMap(relations);
        // на основе полученной мапы создаем массив списков дочерних элементов (из какой вершины в какую идет связь)
        List<Integer>[] graph = new List[nodeIdMap.size()];
        for (int i = 0; i < graph.length; i++) {
            graph[i] = new ArrayList<>();
        }
        for (Pair<T, T> relation : relations) {
            int fromId = nodeIdMap.getKey(relation.getKey());
            int toId = nodeIdMap.getKey(relation.getValue());
            // A duplicate relation adds a duplicate edge. The node set is unaffected.
            graph[fromId].add(toId);
        }
        // заполняем список контуров значениями, полученными по идентификаторам, предварительно определив сильно связанные компоненты методом Тарьяна
        List<List<Integer>> nodeIdLoops = new TarjanAlgorithm().getStronglyConnectedComponents(graph);
        List<List<T>> loops = new ArrayList<>();
        // Components of a single node are dropped, so a lone self-relation (A,A) is never reported
        // as a loop.
        nodeIdLoops.stream().filter(idLoop -> idLoop.size() > 1)
                .forEach(idLoop -> loops.add(idLoop.stream().map(nodeIdMap::get).collect(Collectors.toList())));
        return loops;
    }

    /**
     * Получаем кратчайший путь между начальным и конечным узлами, используя алгоритм поиска в ширину.
     */
    private static List<Integer> getPathInternal(List<Pair<Integer, Integer>> normalizedRelation, int nodeCount, Integer fromNodeId, Integer toNodeId) {
        // если первая или вторая (или обе) точки не найдены, возвращаем пустой список
        if (fromNodeId == null || toNodeId == null) {
            return new ArrayList<>();
        }
        Graph graph = new Graph(normalizedRelation, nodeCount);
        return BFSAlgorithm.getPath(graph, fromNodeId, toNodeId);
    }

    /**
     * Сопоставляет связи по маппингу идентификаторов и ключей.
     */
    private static <T> List<Pair<Integer, Integer>> getNodeIdRelations(List<Pair<T, T>> relations, BidiMap<Integer, T> nodeIdMap) {
        List<Pair<Integer, Integer>> nodeRelations = new ArrayList<>();
        relations.forEach(relation -> nodeRelations.add(Pair.of(nodeIdMap.getKey(relation.getKey()), nodeIdMap.getKey(relation.getValue()))));
        return nodeRelations;
    }

    /**
     * Сопоставляет вершинам графа порядковые идентификаторы в двунаправленной map'е (идентификатор - вершина графа)
     */
    private static <T> BidiMap<Integer, T> getNodeIdMap(List<Pair<T, T>> relations) {
        // Ids are assigned in first-seen order as the current map size, so they are always dense
        // from 0 to size-1 and can index arrays. Example: relations (A,B),(B,C),(C,A) give A=0,
        // B=1, C=2.
        BidiMap<Integer, T> nodeIdMap = new DualLinkedHashBidiMap<>();
        relations.forEach(relation -> {
            // The containsValue checks keep one id per node, so repeated nodes or duplicate
            // relations never add ids.
            if (!nodeIdMap.containsValue(relation.getKey())) {
                nodeIdMap.put(nodeIdMap.size(), relation.getKey());
            }
            if (!nodeIdMap.containsValue(relation.getValue())) {
                nodeIdMap.put(nodeIdMap.size(), relation.getValue());
            }
        });
        return nodeIdMap;
    }
}
