/*
 * Stores route shapes in the POLILINEAS table, one row per latitude/longitude point tagged with a
 * line and sub-line, and reads them back as map LatLng lists. Every public method opens a database
 * through the helper into the shared db field and closes it with closeDB before returning, so two
 * calls on one instance must not overlap. populateTable writes one route's points inside a single
 * transaction, getPolyLine reads one route back, and clear wipes every route at once.
 */
package es.mimerio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DBPolyLines {
	
	public static final String TABLE_NAME = "POLILINEAS";
	
	 private static final String TAG = DBPolyLines.class.getName();
		  
	 /**
	  * Replaced on each call; closeDB closes only the connection that the latest call stored here.
	  */
	 private SQLiteDatabase db = null;
	 
	 private DatabaseHelper openHelper = null;
	 
	 public DBPolyLines(Context context) {
		 this.openHelper = new DatabaseHelper(context);
	 }
	 
	  private void closeDB() {
			if (this.db != null && this.db.isOpen()) {
				this.db.close();
			}

	  }
	  
	  /**
	   * Returns the number of rows deleted, or -1 when opening the database or deleting throws one
	   * of the two caught exceptions.
	   */
	  public int clear() {
		  int result = -1;
		  
		  try {
			this.db = this.openHelper.getWritableDatabase();
			
			result = this.db.delete("POLILINEAS", null, null);
			
			//TODO AVISAR AL USUARIO POR EXCEPCIÓN.
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		}
		  
		  this.closeDB();
		  
	    return result;
	  }
	  
	  public ArrayList<LatLng> getPolyLine(String numLinea, String sublinea){
		  
		  // The 200 is only a starting capacity; longer routes simply grow the list.
		  ArrayList<LatLng> puntos = new ArrayList<LatLng>(200);
		  Cursor c = null;
		  
		  try {
			this.db = this.openHelper.getReadableDatabase();
			
			// No ordering clause is passed, so points come back in whatever order SQLite yields
			// them.
			c = this.db.query("POLILINEAS", 
					new String[] {"latitude", "longitude" }, 
					 "numLinea=? AND numSublinea =?",
					 new String[]{numLinea, sublinea}, null, null, null);
			
			if (c.moveToFirst()) {
				do {
					
					double lat = c.getDouble(c.getColumnIndex("latitude"));
					double log = c.getDouble(c.getColumnIndex("longitude"));
					
					puntos.add(new LatLng(lat, log));
				} while (c.moveToNext());
			}
			
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		  
		this.closeDB();
		
	   // Never null: no matching rows and a caught error both give an empty list.
	   return puntos;
	  }

	/**
	 * All points share the given line and sub-line. Returns the last row id, -1 for an empty list,
	 * -2 on SQLite failure and -3 on a null list or point.
	 */
	public int populateTable(ArrayList<LatLng> puntos, String numLinea,
			String sublinea) {

		long result = -1;

		try {
			this.db = this.openHelper.getWritableDatabase();
			this.db.beginTransaction();

			SQLiteStatement stmt = this.db.compileStatement("insert into POLILINEAS (numLinea, numSublinea, latitude, longitude) values (?, ?, ?, ?);");

			for (LatLng punto : puntos) {
				stmt.bindString(1, numLinea);

				stmt.bindString(2, sublinea);
				stmt.bindDouble(3, punto.latitude);
				stmt.bindDouble(4, punto.longitude);
				
				// Overwritten on every point, so only the last row id survives; three points
				// stored as rows 10, 11 and 12 give 12.
				result = stmt.executeInsert();
				stmt.clearBindings();

			}
			// Marking success before endTransaction is what commits; ending without it would roll
			// every point back.
			this.db.setTransactionSuccessful();
			this.db.endTransaction();

		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = DatabaseHelper.ERROR_GET_WRITABLE_DB;
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
			result = DatabaseHelper.ERROR_ACCESS_OPEN_HELPER;
		} finally {
			// An insert that threw leaves the transaction open; ending it here rolls it back.
			if (this.db != null && this.db.isOpen() && this.db.inTransaction()) {
				this.db.endTransaction();
			}
		}
		this.closeDB();

		// The long row id is narrowed to int here.
		return ((int) result);
	}
}
