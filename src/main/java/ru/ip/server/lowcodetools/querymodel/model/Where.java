/*
 * Holds a record selection condition of a query model in two forms, an SQL text and a JSON text,
 * both plain mutable strings.
 */
package ru.ip.server.lowcodetools.querymodel.model;

/**
 * Условие выборки записей для запроса
 */
public class Where {


    private String sqlCondition;
	/**
	 * Прежние (конвертированные) условия.
	 */
	private String jsonCondition;

    public Where() {
    }

    /**
     * Sets both forms at once; the no-argument constructor leaves both null.
     */
    public Where(String sqlCondition, String jsonCondition) {
        this.sqlCondition = sqlCondition;
        this.jsonCondition = jsonCondition;
    }

    public String getSqlCondition() {
        return sqlCondition;
    }
    public void setSqlCondition(String sqlCondition) {
        this.sqlCondition = sqlCondition;
    }

    public String getJsonCondition() {
        return jsonCondition;
    }
    public void setJsonCondition(String jsonCondition) {
        this.jsonCondition = jsonCondition;
    }

    /**
     * Prints only sqlCondition; jsonCondition is left out of the text.
     */
    @Override
    public String toString() {
        return "Where{" +
                "sqlCondition='" + sqlCondition + '\'' +
                '}';
    }
}
