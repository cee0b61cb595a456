// Stand-in for ActiveAndroid: the start of a SELECT query.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Only SELECT * is possible; ActiveAndroid's Select also takes column lists and distinct.
 */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
