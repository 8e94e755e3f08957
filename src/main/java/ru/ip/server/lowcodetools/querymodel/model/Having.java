/*
 * Extends TableFieldWithOrder with one AggregateSqlFunction, kept in a package-private field and
 * exposed through a getter and setter.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import ru.ip.server.database.sql.AggregateSqlFunction;

public class Having extends TableFieldWithOrder {
    AggregateSqlFunction function;

    public Having() {
        super();
    }

    public AggregateSqlFunction getFunction() {
        return function;
    }

    public void setFunction(final AggregateSqlFunction function) {
        this.function = function;
    }
}
