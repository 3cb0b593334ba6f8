// A small stand-in for the ActiveAndroid ORM (not served by any registry): base of the stored
// entities; a Model is one row of its @Table, its @Column fields the row's values.
package com.activeandroid;

public abstract class Model {

    static final String ID = "Id";

    /** Row id, null until the Model is first saved. */
    Long id;

    public Model() {
    }

    /**
     * Inserts the row, or updates it when it was saved or loaded before.
     */
    public final void save() {
        ActiveAndroid.save(this);
    }

    public final void delete() {
        ActiveAndroid.delete(this);
    }
}
