/*
 * Persists selected instant runs as ActiveAndroid rows in the "InstantEntity" table, which
 * InstantRunFactory reads back sorted by the idx column. Equality and hashing use only executable,
 * so two entries with the same script match whatever their name, category or position.
 */
package indi.shinado.piping.pipes.impl.action.text;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/** A selected instant run: a console script (e.g. "pipe://id=4/exe=<url>") shown under a name. */
@Table(name = "InstantEntity")
public class InstantEntity extends Model implements Serializable {
    @Column(name = "executable")
    public String executable;
    @Column(name = "name")
    public String name;
    @Column(name = "category")
    public String category;
    /** Position in the user's order. */
    @Column(name = "idx")
    public int index;

    /**
     * ActiveAndroid creates rows through this no-argument constructor.
     */
    public InstantEntity() {
    }

    public InstantEntity(String executable, String name, String category) {
        this.executable = executable;
        this.name = name;
        this.category = category;
    }

    @Override
    public boolean equals(Object o) {
        // An entry whose executable is null equals nothing, not even itself.
        return o instanceof InstantEntity && executable != null && executable.equals(((InstantEntity) o).executable);
    }

    @Override
    public int hashCode() {
        return executable == null ? 0 : executable.hashCode();
    }
}
