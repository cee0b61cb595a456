/*
 * Reads the stored instant runs from the database.
 */
package indi.shinado.piping.pipes.impl.action.text;

import com.activeandroid.query.Select;

import java.util.List;

public class InstantRunFactory {

    /** The stored instant runs in the user's order. */
    public static List<InstantEntity> getInstantRun() {
        // Sorts on the "idx" column that InstantEntity.index maps to; entries with the same index
        // come back in no defined order.
        return new Select().from(InstantEntity.class).orderBy("idx ASC").execute();
    }
}
