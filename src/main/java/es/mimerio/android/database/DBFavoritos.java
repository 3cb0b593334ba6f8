package es.mimerio.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.mimerio.android.model.Favorito;

import java.util.ArrayList;

/**
 * Data access for the FAVORITOS table. Each method opens the helper's database and closes it
 * before returning, so the instance holds no open connection between calls.
 */
public class DBFavoritos {


	  public static final String TABLE_NAME = "FAVORITOS";
	  
	  private static final String TAG = DBFavoritos.class.getName();
	  
	  
	  private SQLiteDatabase db = null;
	  private DatabaseHelper openHelper = null;

	
	public DBFavoritos(Context context){
		this.openHelper = new DatabaseHelper(context);
	}
	
	
	/**
	 * 
	 * Actualizar un Favorito.
	 * 
	 * @return -1 Error, o el número de filas actualizadas
	 */
	public int actualizarFavorito(Favorito favorito){
		
		// 0 is returned when no row matches the line, sub-line and stop.
		int result = -1;
		try{
		
			this.db = this.openHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("idfavorito", favorito.getIdFavorito());
			values.put("numLinea", favorito.getLinea());
			values.put("numParada", favorito.getParada());
			values.put("numSublinea", favorito.getSublinea());
			
			if (favorito.getAccion() == Favorito.Acciones.ALTA) {
				values.put("accion", "ALTA");
				
			}
			else if (favorito.getAccion() == Favorito.Acciones.BAJA) {
				values.put("accion", "BAJA");
				
			}
			else if (favorito.getAccion() == Favorito.Acciones.ACTUALIZADO) {
				values.put("accion", "ACTUALIZADO");
				
			}
			
			
			// Rows are matched on line, sub-line and stop, not on idfavorito, so the stored id is
			// overwritten with the object's id.
			result = this.db.update("FAVORITOS", values, 
					"numLinea=? AND numSublinea=? AND numParada=?",
					new String[] {favorito.getLinea(), favorito.getSublinea(), favorito.getParada()});
			
		}catch (NullPointerException e) {
			Log.wtf(TABLE_NAME, e.getMessage());
			result = -1;

		}catch (SQLiteException se) {
			Log.wtf(TABLE_NAME, se.getMessage());
			result = -1;
		} 
		this.cerrarConector();
		return result;
	}
	
	public void cerrarConector(){
		if (this.db != null && this.db.isOpen()) {
			 this.db.close();
		}

	}
	
	public int eliminarTodosFavoritos(){
		int result = -1;
		this.db = this.openHelper.getWritableDatabase();
		
		// With a null where clause every row is deleted, and the deleted count is returned.
		result = this.db.delete("FAVORITOS", null, null);
		
		this.cerrarConector();
		
		return result;
	}
	
	
	/**
	 * 
	 * Eliminar Favorito por ID_Favorito.
	 */
	public int eliminarUnFavorito(int idFavorito){
		int result = -1;
		
		this.db = this.openHelper.getWritableDatabase();
		
		result = this.db.delete("FAVORITOS", 
				"idfavorito=?", new String[]{idFavorito+""});
		
		this.cerrarConector();
		
		return result;
	}
	
	
	/**
	 * 
	 * Buscar y eliminar Favorito por numLinea, numSublinea y numParada.
	 * 
	 * @param linea Número de línea
	 * @param parada Número de parada
	 * @param sublinea Número de sublínea
	 */
	public int eliminarUnFavorito(String linea, String parada, String sublinea){
		int result = -1;
		
		this.db = this.openHelper.getWritableDatabase();
		
		// The line is padded to two digits, e.g. "7" becomes "07", so it matches how lines are
		// stored. A non-numeric line throws NumberFormatException.
		linea = String.format("%02d", Integer.parseInt(linea));
		

		result = this.db.delete("FAVORITOS", 
				"numLinea=? AND numSublinea=? AND numParada=?",
				new String[]{linea, sublinea, parada});
		
		this.cerrarConector();
		
		return result;
	}
	
	
	/**
	 * 
	 * Obtener un Favorito por su ID
	 * 
	 * @param idFavorito ID del favorita a obtener
	 * @return Objeto Favorito
	 */
	public Favorito getFavorito(long idFavorito){
		
		Favorito favorito = null;
		
		this.db = this.openHelper.getReadableDatabase();
		
		// The id is a long concatenated into the clause, so no string input reaches the SQL text.
		Cursor c = this.db.query("FAVORITOS", null, "idfavorito="+idFavorito, 
				null, null, null, "", null);
		
		if (c.moveToFirst()) {
			favorito = getFavorito(c);
		}
		
		c.close();
		
		this.cerrarConector();

		return favorito;
	}
	
	
	public Favorito getFavorito(String linea, String sublinea, String parada){
		
		Favorito favorito = null;
		try {
			this.db = this.openHelper.getReadableDatabase();

			// Rows marked BAJA are treated as absent, and null comes back for them.
			Cursor c = this.db.query("FAVORITOS", null, 
					"numLinea=? and numSublinea=? and numParada=? and accion!='BAJA'",
					new String[]{linea, sublinea, parada}, null, null, "", null);

			if (c.moveToFirst()) {
				favorito = getFavorito(c);
			}

			c.close();
		}catch (NullPointerException e) {
			Log.wtf(TABLE_NAME, e.getMessage());
			favorito = null;

		}catch (SQLiteException se) {
			Log.wtf(TABLE_NAME, se.getMessage());
			favorito = null;
		}
		this.cerrarConector();
		
		return favorito;
	}
	
	/**
	 * 
	 * Obtener un Favorito cursor 
	 * 
	 * @param c Cursor
	 * @return Favorito Objeto
	 */
	private Favorito getFavorito(Cursor c){
		
		int idF;
		String numLinea;
		String numParada;
		String numSublinea;
		String accion;
		Favorito.Acciones a = Favorito.Acciones.ACTUALIZADO;

		
		idF = c.getInt(c.getColumnIndex("idfavorito"));
		numLinea = c.getString(c.getColumnIndex("numLinea"));
		numParada = c.getString(c.getColumnIndex("numParada"));
		numSublinea = c.getString(c.getColumnIndex("numSublinea"));
		// A null accion column (an action the server sent and the app does not know) stays
		// ACTUALIZADO.
		accion = c.getString(c.getColumnIndex("accion"));
		if ("ALTA".equals(accion)) {
			a = Favorito.Acciones.ALTA;
		}
		else if ("BAJA".equals(accion)){
			a = Favorito.Acciones.BAJA;
		}
		else if ("ACTUALIZADO".equals(accion)) {
			a = Favorito.Acciones.ACTUALIZADO;
		}
		
		
		Favorito f = new Favorito(idF, numLinea, numSublinea, numParada, a);
		
		return f;
	}
	
	
	
	/**
	 * 
	 * Obtener los Favoritos de la Tabla que no están dados de baja
	 * 
	 * @return ArrayList de tipo Favoritos
	 */
	public ArrayList<Favorito> getFavoritos(){
		ArrayList<Favorito> l = new ArrayList<Favorito>();
		Favorito aux;
		
		this.db = this.openHelper.getReadableDatabase();
		
		// Rows marked BAJA are left out. getTodosFavoritos returns them as well.
		Cursor c = this.db.query("FAVORITOS", null, "accion!='BAJA'", null, null, null, "", null);

		// El cursor se define nada más crearlo apuntando a una posición,
		// por lo que, desde el primer momento podemos comprobar si hay datos.
		if (c.moveToFirst()) {
			do{
				aux = getFavorito(c);
				l.add(aux);
			}while (c.moveToNext());
		}
		
		c.close();
		
		this.cerrarConector();
		
		return l;
	}
	
	public ArrayList<Favorito> getTodosFavoritos(){
		ArrayList<Favorito> l = new ArrayList<Favorito>();
		Favorito aux;
		
		this.db = this.openHelper.getReadableDatabase();
		
		Cursor c = this.db.query("FAVORITOS", null, null, null, null, null, "", null);

		// El cursor se define nada más crearlo apuntando a una posición,
		// por lo que, desde el primer momento podemos comprobar si hay datos.
		if (c.moveToFirst()) {
			do{
				aux = getFavorito(c);
				l.add(aux);
			}while (c.moveToNext());
		}
		
		c.close();
		
		this.cerrarConector();
		
		return l;
	}
	
	
	
	/**
	 * 
	 * Añadir a la BBDD un objeto de tipo Favorito
	 * 
	 * @param f Objeto favorito
	 * @return Insertado ID >0, No Insetado = -1
	 */
	public long insertFavorito(Favorito f){
		long result = -1;
		
		this.db = this.openHelper.getWritableDatabase();
		
		
		ContentValues v = new ContentValues();
		v.put("idfavorito", f.getIdFavorito());
		v.put("numLinea", f.getLinea());
		v.put("numParada", f.getParada());
		v.put("numSublinea", f.getSublinea());
		
		if (f.getAccion() == Favorito.Acciones.ALTA){
			v.put("accion", "ALTA");
		}
		else if (f.getAccion() == Favorito.Acciones.BAJA) {
			v.put("accion", "BAJA");
		}
		else if (f.getAccion() == Favorito.Acciones.ACTUALIZADO) {
			v.put("accion", "ACTUALIZADO");
		}
		// insert returns -1 on failure.
		result = this.db.insert("FAVORITOS", null, v);
		
		this.cerrarConector();
		
		return result;
		
	}
	
	
	
	/**
	 * 
	 * Rellenar la base de datos con los favoritos.
	 */
	public int populateFavoritos(ArrayList<Favorito> favoritos) {

		// Returns the row id of the last insert, -1 for an empty list, -2 on SQLite failure and -3
		// on a null list, favourite or id. The int cast can truncate a large row id.
		long result = -1;

		try {
			this.db = this.openHelper.getWritableDatabase();
			// A single transaction makes the bulk insert all-or-nothing and much faster than
			// separate commits.
			db.beginTransaction();

			SQLiteStatement stmt = db
					.compileStatement("insert into FAVORITOS (idfavorito, numLinea, numSublinea, numParada, accion) values (?, ?, ?, ?, ?);");

			for (Favorito f : favoritos) {
				stmt.bindLong(1, f.getIdFavorito());
				stmt.bindString(2, f.getLinea());
				stmt.bindString(3, f.getSublinea());
				stmt.bindString(4, f.getParada());
				
				// If accion matches none of the three values, parameter 5 stays unbound after
				// clearBindings and is inserted as NULL.
				if (f.getAccion() == Favorito.Acciones.ALTA){
					stmt.bindString(5, "ALTA");
				}
				else if (f.getAccion() == Favorito.Acciones.BAJA) {
					stmt.bindString(5, "BAJA");
				}
				else if (f.getAccion() == Favorito.Acciones.ACTUALIZADO) {
					stmt.bindString(5, "ACTUALIZADO");
				}

				result = stmt.executeInsert();
				stmt.clearBindings();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = DatabaseHelper.ERROR_GET_WRITABLE_DB;
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage());
			result = DatabaseHelper.ERROR_ACCESS_OPEN_HELPER;
		} finally {
			// An insert that threw leaves the transaction open; ending it here rolls it back.
			if (this.db != null && this.db.isOpen() && this.db.inTransaction())
				this.db.endTransaction();
		}
		this.cerrarConector();

		return ((int) result);
	}
	

}
