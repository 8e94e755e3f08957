package ru.ip.server.lowcodetools.querymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.lowcodetools.querymodel.model.QueryModel;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

class NativeQueryGeneratorTest {

    private static final String MODEL = "{\"queryParts\":[{\"sourceType\":\"TABLE\","
            + "\"tables\":[{\"name\":\"entitytype\",\"alias\":\"e\"},{\"name\":\"entityfield\",\"alias\":\"f\"}],"
            + "\"selectFields\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1},{\"fieldName\":\"count(*) cnt\",\"customField\":true,\"order\":2}],"
            + "\"joins\":[{\"tableAlias1\":\"e\",\"fieldName1\":\"entityTypeId\",\"tableAlias2\":\"f\",\"fieldName2\":\"entityTypeId\",\"type\":\"INNER\"}],"
            + "\"where\":{\"sqlCondition\":\"e.entityTypeId < 3 and e.workflowCalculationType is null and e.workflowCalculation is null\"},"
            + "\"groupBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1}],"
            + "\"orderBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1,\"direction\":\"desc\"}]}]}";

    @Test
    void nativeSqlOfAJoinedGroupedOrderedModelRunsOnTheShippedDatabase() throws Exception {
        try (TestDatabase db = TestDatabase.create()) {
            HibernateUtil.startSystemFactory();
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            HibernateUtil.start();

            String sql = NativeQueryGenerator.generateQuery(new ObjectMapper().readValue(MODEL, QueryModel.class));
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
