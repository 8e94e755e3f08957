/*
 * Names a field to sort by and a direction string, either built directly or parsed from text by
 * of.
 */
package ru.ip.server.rest.v2.request;

public class PagingOrder {
    private String fieldName;
    private String direction;

    public PagingOrder() {
    }

    public PagingOrder(String fieldName, String direction) {
        this.fieldName = fieldName;
        this.direction = direction;
    }


    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "PagingOrder [field=" + fieldName + ", direction=" + direction + "]";
    }

    /**
     * Trims the text, collapses runs of spaces and splits on a single space. "name desc" gives
     * name and desc; "name" gives name with the default "asc"; "a b c" throws
     * IllegalArgumentException. Blank text yields an empty field name with "asc", and null throws
     * NullPointerException from trim. The direction is never checked.
     */
    public static PagingOrder of(String orderString) {
        String normalizedOrderPart = orderString.trim().replaceAll(" +", " ");
        String[] orderParts = normalizedOrderPart.split(" ");
        if (orderParts.length == 2) {
            return new PagingOrder(orderParts[0], orderParts[1]);
        } else if (orderParts.length == 1) {
            return new PagingOrder(orderParts[0], "asc");
        } else {
            throw new IllegalArgumentException("Unable parse orderQueryPart=" + orderString);
        }
    }
}
