/*
 * Reads and writes the SUBLINEAS table of the database opened by DatabaseHelper, turning rows into
 * Sublinea objects and back. Each instance method opens a database handle from its helper, keeps
 * it in the db field, works on it and then closes it through closeDB. getLineaFromParada builds
 * its own instance and scans the active rows that getSubLineas returns. Failures are logged and
 * reported only through return values: null, an empty or partial list, or a negative code.
 */
package es.mimerio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.mimerio.android.model.Parada;
import es.mimerio.android.model.Sublinea;

import java.util.ArrayList;

public class DBSublineas {

	public static final String TABLE_NAME = "SUBLINEAS";
	
	private static final String TAG = DBSublineas.class.getName();
	
	/**
	 * The db field holds the handle from the most recent open; each public method replaces it and
	 * closes it before returning.
	 */
	private DatabaseHelper openHelper = null;
	private SQLiteDatabase db = null;
		
	public DBSublineas(Context context) {
		openHelper = new DatabaseHelper(context);
	}

	/**
	 * Closes the handle left by the last method; with no open handle it does nothing.
	 */
	private void closeDB() {
		if(db != null && db.isOpen())
			db.close();
	}
	
	/**
	 * Returns the first active Sublinea whose numLinea equals the stop's numLinea. It returns null
	 * when nothing matches, when no active rows exist, or when anything throws, for example for a
	 * null parada.
	 */
	public static Sublinea getLineaFromParada(Context context, Parada parada){
		
		int position = 0;
		Sublinea sublinea = null;
		boolean encontrado = false;
		
		try{	
			DBSublineas dbSubLineas = new DBSublineas(context);
		
			ArrayList<Sublinea> subLineas = dbSubLineas.getSubLineas();
		
			// Needed because the do-while below reads element 0 before it tests the size.
			if(subLineas.size() == 0)
				return null;
			
			do{
				if(subLineas.get(position).getNumLinea().equals(parada.getNumLinea())){
					sublinea = subLineas.get(position);
					encontrado = true;
				}
				position++;
			} while(!encontrado && position < subLineas.size());
					
		}catch(Throwable t){
			Log.e("Error", t.getMessage()+"");
			return null;
		}
		
		return sublinea;
	}
	
	/**
	 * Deletes every row of SUBLINEAS and returns how many were removed, or -1 if opening or
	 * deleting failed.
	 */
	public int clear() {
		int result = -1;
		try {
			db = openHelper.getWritableDatabase();
			result = db.delete(TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		}
		closeDB();
		return result;
	}

	/**
	 * Obtiene la lista de sublineas de la bd devolviéndola en un arraylist.
	 * 
	 * @return Array que contiene las lineas guardadas en BD.
	 */
	public ArrayList<Sublinea> getSubLineas() {
		// The list is never null: it stays empty when no rows match, and it holds the rows read so
		// far if a read fails midway.
		ArrayList<Sublinea> sublineas = new ArrayList<Sublinea>();
		Cursor cursor = null;

		try {
			
			db = openHelper.getReadableDatabase();
			// Only rows whose estado column holds the text '1' are read; other rows are left out
			// of the result.
			cursor = db.query(TABLE_NAME, null, "estado = '1'", null, null, null, null, null);
			
			if (cursor.moveToFirst()) {
			
				do {
					String numLinea = cursor.getString(cursor.getColumnIndex("numLinea"));
					String numSublinea = cursor.getString(cursor.getColumnIndex("numSublinea"));
					String nomLinea = cursor.getString(cursor.getColumnIndex("nomLinea"));
					String nomSublinea = cursor.getString(cursor.getColumnIndex("nomSublinea"));
					String estado = cursor.getString(cursor.getColumnIndex("estado"));
					String version = cursor.getString(cursor.getColumnIndex("version"));
					int color = cursor.getInt(cursor.getColumnIndex("color"));
					sublineas.add(new Sublinea(numLinea, numSublinea, nomLinea, nomSublinea, estado, version, color));
				} while (cursor.moveToNext());
			} else {
				sublineas.clear();
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		closeDB();
		return sublineas;
	}

	/**
	 * Inserta sublineas en la bd.
	 * 
	 * @param sublineas
	 *           
	 * @return id de la sublinea.
	 */
	public int populateSublineas(ArrayList<Sublinea> sublineas) {
		// The result stays -1 for an empty list. Otherwise it is the row id of the last element
		// handled, or -1 if that element was skipped. For [valid, incomplete] the result is -1;
		// for [incomplete, valid] it is the valid row's id. A SQLite error gives
		// ERROR_GET_WRITABLE_DB and a null pointer gives ERROR_ACCESS_OPEN_HELPER.
		long rowid = -1L;

		try {
			db = openHelper.getWritableDatabase();

			// Transacción
			db.beginTransaction();

			// The statement is compiled once and reused for every element, so its column order
			// must match bind indexes 1 to 7 below.
			SQLiteStatement insertStatement = db.compileStatement("insert into " + TABLE_NAME + " ("
							+ DatabaseHelper.NUM_LINEA + ", " + DatabaseHelper.NUM_SUBLINEA 
							+ ", " + DatabaseHelper.NOM_LINEA + ", " + DatabaseHelper.NOM_SUBLINEA 
							+ ", " + DatabaseHelper.ESTADO + ", " + DatabaseHelper.VERSION 
							+ ", " + DatabaseHelper.COLOR + ") values (?, ?, ?, ?, ?, ?, ?);");

			for (Sublinea sublinea : sublineas) {
				// An element with any null text field is skipped; color is a primitive, so it
				// needs no check.
				if (sublinea.getEstado() != null && sublinea.getNomSublinea() != null 
						&& sublinea.getNomLinea() != null
						&& sublinea.getNumLinea() != null && sublinea.getNumSublinea() != null 
						&& sublinea.getVersion() != null) {
					insertStatement.bindString(1, sublinea.getNumLinea());
					insertStatement.bindString(2, sublinea.getNumSublinea());
					insertStatement.bindString(3, sublinea.getNomLinea());
					insertStatement.bindString(4, sublinea.getNomSublinea());
					insertStatement.bindString(5, sublinea.getEstado());
					insertStatement.bindString(6, sublinea.getVersion());
					insertStatement.bindLong(7, sublinea.getColor());
					
					rowid = insertStatement.executeInsert();
					// Clears the values so that the next element starts from an empty set of
					// bindings.
					insertStatement.clearBindings();
				} else {
					// Sublinea incompleta: se omite y se reinicia el resultado
					rowid = -1L;
				}
			}
			// Marking success before ending commits all the inserts together; if an exception
			// skips this line, none of them are kept.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLiteException e) {
			rowid = DatabaseHelper.ERROR_GET_WRITABLE_DB;
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			rowid = DatabaseHelper.ERROR_ACCESS_OPEN_HELPER;
			Log.e(TAG, e.getMessage());
		} finally {
			// An insert that threw leaves the transaction open; ending it here rolls it back.
			if (db != null && db.isOpen() && db.inTransaction())
				db.endTransaction();
		}

		closeDB();
		return (int) rowid;
	}
}
