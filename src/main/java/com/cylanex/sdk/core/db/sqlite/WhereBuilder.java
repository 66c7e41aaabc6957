/*
 * Holds one condition of the form "column op ?" together with its single bound argument. Instances
 * are built only through b.
 */
package com.cylanex.sdk.core.db.sqlite;

/**
 * where 条件: "列名 操作符 ?" 与绑定的参数
 */
public class WhereBuilder {

    private final String whereClause;
    private final String[] whereArgs;

    private WhereBuilder(String whereClause, String[] whereArgs) {
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        // Example: b("id", "=", 7) gives "id" = ? with the arguments ["7"]. A null value becomes
        // the text "null".
        return new WhereBuilder("\"" + columnName + "\" " + op + " ?", new String[]{String.valueOf(value)});
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
