package ru.ip.server.rest.rsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;

/**
 * The RSM tree of a CI: its parent and its child through cirelation, CIs kept in the table that
 * their citype names.
 */
class RSMRestControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void treeOfTheMiddleCiHoldsItsParentAndItsChild() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            Integer type = insert("citype", "shortName", "calendar");
            Integer site = insert("calendar", "displayName", "Site");
            Integer rack = insert("calendar", "displayName", "Rack");
            Integer server = insert("calendar", "displayName", "Server");
            relate(type, site, rack);
            relate(type, rack, server);

            RestTestSupport.Reply reply = rest.post("/modules/rsm/get_tree/calendar/" + rack, "{\"expandRsmIds\":[]}");
            assertEquals(200, reply.status, reply.body);

            Map<String, Object> tree = new ObjectMapper().readValue(reply.body, Map.class);
            Set<Object> items = ((List<Map<String, Object>>) tree.get("items")).stream()
                    .map(i -> i.get("ciId")).collect(Collectors.toSet());
            assertEquals(Set.of(site, rack, server), items);
            Set<String> relations = ((List<Map<String, Object>>) tree.get("relations")).stream()
                    .map(r -> r.get("from") + ">" + r.get("to")).collect(Collectors.toSet());
            assertEquals(Set.of(type + "_" + site + ">" + type + "_" + rack, type + "_" + rack + ">" + type + "_" + server), relations);
        }
    }

    private static Integer insert(String table, String field, String value) {
        EntityDTO record = new EntityDTO(table);
        record.set(field, value);
        record.doInsert();
        return record.getId();
    }

    private static void relate(Integer type, Integer up, Integer down) {
        EntityDTO relation = new EntityDTO("cirelation");
        relation.set("citype1", type);
        relation.set("ci1", up);
        relation.set("citype2", type);
        relation.set("ci2", down);
        relation.doInsert();
    }
}
