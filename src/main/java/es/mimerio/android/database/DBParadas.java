package es.mimerio.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.mimerio.android.model.Parada;

import java.util.ArrayList;

/**
 * Data access for the PARADAS table. Each call opens and closes its own database handle.
 */
public class DBParadas {

	  public static final String TABLE_NAME = "PARADAS";
		
	  private static final String TAG = DBParadas.class.getName();
	  
	  private SQLiteDatabase db = null;
	  
	  private DatabaseHelper openHelper = null;
	  
	  public DBParadas(Context context) {
		  this.openHelper = new DatabaseHelper(context);
	  }
	  
	  private void closeDB() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
		}
	}
	  
	  /**
	   * 
	   * Vaciar la tabla
	   * 
	   * @return int = número de filas afectadas
	   */
	  public int clear() {
		  // -1 stays as the result when the delete throws.
		  int result = -1;
		  
		  try {
			this.db = this.openHelper.getWritableDatabase();
			
			result = this.db.delete("PARADAS", null, null);
			
			//TODO AVISAR AL USUARIO POR EXCEPCIÓN.
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		}
		  
		this.closeDB();
		  
	    return result;
	  }
	  
	  /**
	   * 
	   * Obtener una parada
	   * 
	   * @param numLinea String número de línea
	   * @param numParada String número de parada
	   * @param numSublinea String número de sublínea
	   * @return Objeto Parada 
	   */
	  public Parada getParada(String numLinea, String numParada, String numSublinea) {
			Parada par = null;
			Cursor c = null;
			
			try {
				
				this.db = this.openHelper.getReadableDatabase();

				// Only the first matching row is used; null is returned when none match.
				c = this.db.query("PARADAS", null, "numLinea=? AND numParada=? AND numSublinea =?", new String[]{numLinea, numParada, numSublinea}, null, null, null);

				if (c.moveToFirst()) {
					
					String num = c.getString(c.getColumnIndex("numParada"));
					String nombreParada = c.getString(c.getColumnIndex("nomParada"));
					String numL = c.getString(c.getColumnIndex("numLinea"));
					String numSub = c.getString(c.getColumnIndex("numSublinea"));
					String direccion = c.getString(c.getColumnIndex("direccion"));
					double lat = c.getDouble(c.getColumnIndex("latitude"));
					double log = c.getDouble(c.getColumnIndex("longitude"));

					par = new Parada(num, nombreParada, numL, numSub, direccion, lat, log);

				}

				//TODO AVISAR AL USUARIO POR EXCEPCIÓN.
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

			return par;
		}
	  
	  /**
	   * 
	   * Obtener las Paradas de una línea y sublínea
	   * 
	   * @param numLinea String número de línea
	   * @param numSublinea String número de sublínea
	   * @param paradas Lista donde se añaden las Paradas de la línea. Si no hay ninguna, se vacía.
	   */
	  public void getParadasByLinea(ArrayList<Parada> paradas, String numLinea, String numSublinea){
		  Cursor c = null;
		  try {
			this.db = this.openHelper.getReadableDatabase();
			
			c = this.db.query("PARADAS", 
					null, 
					"numLinea=? AND numSublinea=?", 
					new String[]{numLinea, numSublinea}, 
					null, null, null, null);
			
			if (c.moveToFirst()) {
				do {
					
					String num = c.getString(c.getColumnIndex("numParada"));
					String nombreParada = c.getString(c
							.getColumnIndex("nomParada"));
					String numL = c.getString(c.getColumnIndex("numLinea"));
					String numSub = c.getString(c.getColumnIndex("numSublinea"));
					String direccion = c
							.getString(c.getColumnIndex("direccion"));
					double lat = c.getDouble(c.getColumnIndex("latitude"));
					double log = c
							.getDouble(c.getColumnIndex("longitude"));

					Parada par = new Parada(num, nombreParada, numL, numSub, direccion, lat, log);

					paradas.add(par);

				} while (c.moveToNext());
			} else {
				paradas.clear();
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
			
	  }
	  
	  /**
	   * Rellenar la tabla con las paradas
	   * 
	   * @param paradas ArrayList de objetos de tipo Parada
	   * @return ID de la última fila insertada (-1 si no hay ninguna tras la última parada incompleta), -2 si falla SQLite, -3 en otro error
	   */
	  public int populateBusStops(ArrayList<Parada> paradas) {
		// -3 remains for NullPointerException and any other exception, since only SQLiteException
		// sets -2.
		long result = -3;

		try {
			this.db = this.openHelper.getWritableDatabase();
			this.db.beginTransaction();

			SQLiteStatement stmt = this.db.compileStatement("insert into PARADAS (numParada, nomParada, numLinea, numSublinea, direccion, latitude, longitude) values (?, ?, ?, ?, ?, ?, ?);");

			long inserted = -1;
			for (Parada par : paradas) {
				// A stop is skipped when any text field is null or either coordinate is exactly
				// -1, which is used as the missing-value marker.
				if (par.getDireccion() != null && par.getLatitud() != -1
						&& par.getLongitud() != -1 && par.getNomParada() != null
						&& par.getNumLinea() != null
						&& par.getNumParada() != null
						&& par.getNumSublinea() != null) {
					stmt.bindString(1, par.getNumParada());
					stmt.bindString(2, par.getNomParada());
					stmt.bindString(3, par.getNumLinea());
					stmt.bindString(4, par.getNumSublinea());
					stmt.bindString(5, par.getDireccion());
					stmt.bindDouble(6, par.getLatitud());
					stmt.bindDouble(7, par.getLongitud());

					inserted = stmt.executeInsert();
					stmt.clearBindings();
				} else {
					// An incomplete stop resets the last inserted ID
					inserted = -1;
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			result = inserted;

		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = DatabaseHelper.ERROR_GET_WRITABLE_DB;
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			// An insert that threw leaves the transaction open; ending it here rolls it back.
			if (this.db != null && this.db.isOpen() && this.db.inTransaction()) {
				this.db.endTransaction();
			}
		}
		this.closeDB();

		return ((int) result);
	}
	  
	  
}
