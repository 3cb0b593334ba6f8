/*
 * Declares an empty class with no fields or methods.
 */
package es.mimerio.android.database;

public class DBLineas {
}
