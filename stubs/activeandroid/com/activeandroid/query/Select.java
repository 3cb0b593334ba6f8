// A small stand-in for the ActiveAndroid ORM (not served by any registry): a query over one Model's
// table, e.g. new Select().from(X.class).where("a = ? AND b = ?", a, b).orderBy("a DESC").execute().
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public class Select {

    private Class<? extends Model> type;
    private String where;
    private String[] args;
    private String orderBy;

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    /**
     * The clause takes its values as "?" parameters, given in order.
     */
    public Select where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) ActiveAndroid.query(type, where, args, orderBy);
    }
}
