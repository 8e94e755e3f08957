package ru.ip.server.lowcodetools.querymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

class NativeQueryGeneratorTest {

    private static final String PART = "{\"sourceType\":\"TABLE\","
            + "\"tables\":[{\"name\":\"entitytype\",\"alias\":\"e\"},{\"name\":\"entityfield\",\"alias\":\"f\"}],"
            + "\"selectFields\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1},{\"fieldName\":\"count(*) cnt\",\"customField\":true,\"order\":2}],"
            + "\"joins\":[{\"tableAlias1\":\"e\",\"fieldName1\":\"entityTypeId\",\"tableAlias2\":\"f\",\"fieldName2\":\"entityTypeId\",\"type\":\"INNER\"}],"
            + "\"where\":{\"sqlCondition\":\"e.entityTypeId < 3 and e.workflowCalculationType is null and e.workflowCalculation is null\"},"
            + "\"groupBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1}],"
            + "\"orderBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1,\"direction\":\"desc\"}]}";

    @Test
    void nativeSqlOfAJoinedGroupedOrderedModelRunsOnTheShippedDatabase() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply reply = rest.post("/v2/query_model/generate_native_query_part", PART);
            assertEquals(200, reply.status, reply.body);
            String sql = new ObjectMapper().readTree(reply.body).get("query").asText();
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            List<EntityDTO> rows = QueryUtils.selectSql(sql).getRecordList();

            assertEquals(2, rows.size());
            assertEquals("entitytype", rows.get(0).getAsString("e_tableName"));
            assertEquals("entityfield", rows.get(1).getAsString("e_tableName"));
            Integer entityTypeFields = QueryUtils.selectSql("select count(*) cnt from system.ipentityfield where entitytype_id = 1")
                    .getRecord().getAsInteger("cnt");
            assertEquals(entityTypeFields, rows.get(0).getAsInteger("cnt"));
        }
    }
}
