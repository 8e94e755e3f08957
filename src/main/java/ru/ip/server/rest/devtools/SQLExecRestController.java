/*
 * Runs an arbitrary SQL select sent in a POST body and returns one page of rows as JSON, with a
 * total row count and the query time. The request supplies the query plus optional startRow and
 * count. The query is wrapped with limit/offset, and the total is either derived from the page or
 * computed by a separate count(*) query. Each row becomes an ordered map of string values. Any
 * exception becomes a JSON body with an error field and a 400 or 500 status.
 */
package ru.ip.server.rest.devtools;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.postgresql.util.PSQLException;

import ru.ip.server.database.sql.SQLExceptionUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@Path("/sqlexec")
public class SQLExecRestController
{
	private final static int DEFAULT_COUNT = 100;
	private final static int MAX_COUNT = 500;
	
	private final static Log log = Log.getLogger(SQLExecRestController.class);
	
	@POST
	@GZIP
    @NoCache
    @Path("/select")
    @Produces("application/json")
	public Response execSql(SQLQueryRequest sqlQueryRequest) 
	{
		try {
			// Валидация недостающих параметров
			ValidationUtils.validateNotEmpty(sqlQueryRequest, "Please provide request body");
		    
			// A missing startRow defaults to 0 and a missing count to 100. Count is then capped at
			// 500, so a request for 1000 rows gets 500.
			Integer startRow = Optional.ofNullable(sqlQueryRequest.getStartRow()).orElse(0);
			int count = Optional.ofNullable(sqlQueryRequest.getCount()).orElse(DEFAULT_COUNT);
			count = Math.min(count, MAX_COUNT);
			
			ValidationUtils.validateNotEmpty(sqlQueryRequest.getQuery(), "Please provide 'query' field");
			
			// count может прийти в запросе нулевым или отрицательным
		    ValidationUtils.validateTrue(count > 0, "count can't be 0");
		    
		    // The timer covers only the page query. It is stopped before any count query runs, so
		    // queryTime excludes that query.
		    ExecutionTimer executionTimer = new ExecutionTimer(SQLExecRestController.class, "execSql");
		    executionTimer.start();

		    // Оборачиваем запрос в limit/offset
		    List<EntityDTO> resultList = QueryUtils.selectSql(sqlQueryRequest.getQuery())
		    		.limitWithOffset(startRow, count)
		    		.getRecordList();		 
		    
		    executionTimer.stop();

		    // Если получили меньше записей чем максимум (и хоть что-то или без смещения), то полное число равно смещению плюс полученным записям,
		    // иначе считаем полное число записей отдельным запросом
		    int resultCount = CommonUtils.size(resultList);
		    // A short, non-empty page means the end was reached: startRow 200, count 100 and 37
		    // rows give 237. A full page, or an empty page past an offset, cannot show the total,
		    // so the count query runs, and it may yield -1.
		    int totalCount = resultCount < count && (resultCount > 0 || startRow == 0)
		    		? startRow + resultCount : getTotalCount(sqlQueryRequest.getQuery());
			
		    // Формируем ответ
		    SQLQueryResponse queryResponse = new SQLQueryResponse();
		    
		    // Используем EntityDTO для формирования ответа, 
		    // с его помощью перечень возвращаемых полей не ограничен проектной моделью,
		    // а приведение значений к string помогает избежать проблем с представлением дат и прочих специфичных вещей
		    // при сериализации ответа в Json.
		    queryResponse.setContents(resultList.stream()
		    		.map(entity -> castValuesToString(entity.getFieldList()))
		    		.collect(Collectors.toList()));
		    
		    queryResponse.setTotalCount(totalCount);
		    queryResponse.setQueryTime(executionTimer.getTotalExecutionTime());
		    
		    return Response.ok().entity(queryResponse).build();
		} catch (Exception e){
            log.error("Failed execute sql query: " + (sqlQueryRequest != null ? sqlQueryRequest.getQuery() : null) + ": " + ExceptionUtils.getCauseMessage(e));
            return createErrorResponse(e);
        } 
	}
	
	
    /**
     * Считает полное число записей, возвращаемых запросом.
     *
     * @param sqlQuery строка запроса
     * @return полное число записей или -1 при ошибке
     */
    private Integer getTotalCount(String sqlQuery)
    {
        try
        {
            // The original query becomes a subquery, so count(*) works over any select. This query
            // has its own timeout of 30.
            String countQuery = "select count(*) from (" + sqlQuery + ") as _query_alias";
            
            return CastUtils.getIntegerValue(QueryUtils
            		.selectSql(countQuery)
            		.timeout(30)
            		.getSingleObject());
        }
        catch (Exception e)
        {
            log.error(String.format("Failed calculated totalCount for sqlQuery:%n%s%nCause: %s", 
        			sqlQuery, ExceptionUtils.getCauseMessage(e)), e);
            // Failure here does not fail the request; the response just carries -1 as totalCount.
            return -1;
        }
    }
    
    private Response createErrorResponse(Exception exception)
    {
    	// The message comes from the root cause. PostgreSQL errors get a prefixed message built
    	// from the extracted cause text.
    	Throwable rootCauseException = ExceptionUtils.getRootCause(exception);
    	String message = rootCauseException.getMessage();
    	
    	if (rootCauseException instanceof PSQLException) {
	    	message = "При выполнении sql запроса возникла ошибка: " + SQLExceptionUtils.getCauseText(message);
    	}
    	
    	Map<String, Object> result = new HashMap<>();
    	result.put("error", message);

        return Response
        		.status(getStatusByExceptionClass(exception))
        		.entity(result)
        		.build();
    }

    private Response.Status getStatusByExceptionClass(Exception exception) {
    	// Only the top-level exception class is checked, so a ValidationException wrapped inside
    	// another exception yields 500.
    	if (exception instanceof ValidationException) {
    		return Response.Status.BAD_REQUEST;
    	}

    	return Response.Status.INTERNAL_SERVER_ERROR;
	}
    
	private Map<String, String> castValuesToString(Map<String, Object> map) {
		// LinkedHashMap keeps the fields in the order the entity's map is iterated.
		Map<String, String> resultMap = new LinkedHashMap<>();
		
		map.forEach((k, v) -> {
			resultMap.put(k, toString(v));
		});
		
		return resultMap;
	}
    
    private String toString(Object value) {
    	if (value == null) {
    		return null;
    	}
    	
    	// Timestamps get a fixed pattern with milliseconds and zone offset. Null stays null, and
    	// other values go through CastUtils.
    	if (value instanceof Timestamp) {
    		return DataFormatUtils.formatDateTime(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    	}
    	
		return CastUtils.getStringValue(value);
	}
}
