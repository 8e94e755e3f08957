/*
 * Builds configuration-item trees from records linked by cirelation records and checks the RSM
 * endpoints' replies. insert and relate write the records directly under the system context. reply
 * posts to get_tree or get_children, asserts 200 and parses the JSON into a map. ids and relations
 * reduce the items and relations lists to sets, so the checks ignore reply order. Each relation is
 * compared as a string from parent to child.
 */
package ru.ip.server.rest.rsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * The RSM tree of a CI (its parent and its child) and its children, through cirelation, CIs kept in
 * the table that their citype names or in a shared table whose records name their own citype.
 */
class RSMRestControllerTest extends RestTestBase {

    @Test
    void treeOfTheMiddleCiHoldsItsParentAndItsChild() throws Exception {
        // ciType sets the system context, so the direct inserts that follow run under it.
        Integer type = ciType();
        Integer site = insert("calendar", "displayName", "Site");
        Integer rack = insert("calendar", "displayName", "Rack");
        Integer server = insert("calendar", "displayName", "Server");
        relate(type, site, rack);
        relate(type, rack, server);

        Map<String, Object> tree = reply("/modules/rsm/get_tree/calendar/" + rack, "{\"expandRsmIds\":[]}");
        assertEquals(Set.of(site, rack, server), ids(tree));
        // Each relation end is written as citype id, underscore, record id. With type 5, site 10
        // and rack 11, the first expected relation is 5_10>5_11.
        assertEquals(Set.of(type + "_" + site + ">" + type + "_" + rack, type + "_" + rack + ">" + type + "_" + server), relations(tree));
    }

    @Test
    void treeOfACiInASharedTableTakesTheCiTypeOfItsRecord() throws Exception {
        // Adds a citype field to entity type 807, so that IntegrationScript records can name their
        // own citype.
        assertEquals(200, rest.post("/v2/datamodelschema/fields/create", "{\"fields\":{\"entityTypeId\":807,"
                + "\"fieldName\":\"citype\",\"displayName\":\"CI type\",\"fieldFormatId\":1},\"isUnique\":false}").status);
        // Set after the REST call and before the direct inserts below.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        Integer type = insert("citype", "shortName", "IntegrationMappingScript");
        Integer rack = insert("IntegrationScript", "citype", type.toString());
        Integer server = insert("IntegrationScript", "citype", type.toString());
        relate(type, rack, server);

        Map<String, Object> tree = reply("/modules/rsm/get_tree/IntegrationScript/" + rack, "{\"expandRsmIds\":[]}");
        // The expected relation uses the type named in the records' citype field, since no citype
        // exists for this table.
        assertEquals(Set.of(type + "_" + rack + ">" + type + "_" + server), relations(tree));
    }

    @Test
    void childrenOfACiAreItsDirectChildrenOnly() throws Exception {
        Integer type = ciType();
        Integer rack = insert("calendar", "displayName", "Rack");
        Integer server = insert("calendar", "displayName", "Server");
        Integer disk = insert("calendar", "displayName", "Disk");
        relate(type, rack, server);
        relate(type, server, disk);

        Map<String, Object> children = reply("/modules/rsm/get_children/calendar/" + rack, "");
        // Disk hangs under server, not under rack, so it is absent. The reply holds the CI itself
        // and its direct child.
        assertEquals(Set.of(rack, server), ids(children));
        assertEquals(Set.of(type + "_" + rack + ">" + type + "_" + server), relations(children));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> reply(String path, String body) throws Exception {
        RestTestSupport.Reply reply = rest.post(path, body);
        assertEquals(200, reply.status, reply.body);
        return new ObjectMapper().readValue(reply.body, Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> ids(Map<String, Object> tree) {
        // A reply without an items list fails here with a NullPointerException rather than an
        // assertion.
        return ((List<Map<String, Object>>) tree.get("items")).stream().map(i -> i.get("ciId")).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private static Set<String> relations(Map<String, Object> tree) {
        return ((List<Map<String, Object>>) tree.get("relations")).stream()
                .map(r -> r.get("from") + ">" + r.get("to")).collect(Collectors.toSet());
    }

    /** The citype of the calendar table, made once per program. */
    private static Integer ciType() {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // Reuses an existing calendar citype, so calls from several tests insert it only once. A
        // null from getRecord means none exists yet.
        EntityDTO type = QueryUtils.select().from("citype").where("shortName = :name").bind("name", "calendar").getRecord();
        return type != null ? type.getId() : insert("citype", "shortName", "calendar");
    }

    private static Integer insert(String table, String field, String value) {
        EntityDTO record = new EntityDTO(table);
        record.set(field, value);
        record.doInsert();
        return record.getId();
    }

    /**
     * Both ends get the same citype. up becomes ci1 and down becomes ci2, which the reply reports
     * as from and to.
     */
    private static void relate(Integer type, Integer up, Integer down) {
        EntityDTO relation = new EntityDTO("cirelation");
        relation.set("citype1", type);
        relation.set("ci1", up);
        relation.set("citype2", type);
        relation.set("ci2", down);
        relation.doInsert();
    }
}
