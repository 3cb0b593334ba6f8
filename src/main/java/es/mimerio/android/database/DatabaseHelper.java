/*
 * Defines the app's SQLite schema: table names, column names, CREATE statements and the error
 * codes that DBSublineas returns. As a SQLiteOpenHelper it opens the database file by name and, on
 * first open, runs onCreate to build the tables. Column constants are shared between tables, so
 * renaming one changes every table that uses it. onUpgrade does nothing, so raising
 * DATABASE_VERSION on its own leaves existing tables as they are.
 */
package es.mimerio.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; when a stored database has a lower number, onUpgrade is called
	 * before the database is used.
	 */
	public static final int DATABASE_VERSION = 1;
	
	public static final String DATABASE_NAME = "WUL4BUS";
	
	//Tablas
	public static final String SUBLINEAS_TABLE = "SUBLINEAS";
	
	public static final String PARADAS_TABLE = "PARADAS";
	
	public static final String POLY_LINES_TABLE = "POLILINEAS";
	
	public static final String FAVORITOS_TABLE = "FAVORITOS";
	
	public static final String TICKETS_TABLE = "TICKETS";
	
	//Campos Sublineas
	public static final String SUBLINE_ROWID = "SUBLINE_ROWID";
	/**
	 * These column names are used both in CREATE_SUBLINEAS_TABLE and by DBSublineas when it binds
	 * inserts and reads cursors. NUM_LINEA and NUM_SUBLINEA also appear in the stops, polylines
	 * and favourites tables.
	 */
	public static final String NUM_LINEA = "numLinea";
	public static final String NUM_SUBLINEA = "numSublinea";
	public static final String NOM_LINEA = "nomLinea";
	public static final String NOM_SUBLINEA = "nomSublinea";
	public static final String ESTADO = "estado";
	public static final String VERSION = "version";
	public static final String COLOR = "color";
	
	//Campos Paradas
	public static final String PARADA_ROWID = "PARADA_ROWID";
	public static final String NUM_PARADA = "numParada";
	public static final String NOM_PARADA = "nomParada";
	public static final String DIRECCION = "direccion";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	
	//Campos Polilineas
	public static final String POLILINEA_ROWID = "POLILINEA_ROWID";
	
	//Campos Favoritos
	public static final String ID_FAV = "idfavorito";
	public static final String ACCION = "accion";
	
	//Campos Tickets
	public static final String TICKET_ROWID = "TICKET_ROWID";
	public static final String TIMESTAMP = "timestamp";
	public static final String FIRMA = "firma";
	
	/**
	 * IF NOT EXISTS lets the statement run against a file that already holds the table without
	 * failing. The row id is an autoincrement key, so inserts need not supply it.
	 */
	public static final String CREATE_SUBLINEAS_TABLE = "CREATE TABLE IF NOT EXISTS " + SUBLINEAS_TABLE + " (" + 
			SUBLINE_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			NUM_LINEA + " TEXT, " +
			NUM_SUBLINEA + " TEXT, " +
			NOM_LINEA + " TEXT, " +
			NOM_SUBLINEA + " TEXT, " +
			ESTADO + " TEXT, " +
			VERSION + " TEXT, " +
			COLOR + " INTEGER" + ");";
	
	/**
	 * Stops are tied to a line and subline through the same text columns as SUBLINEAS, and the
	 * coordinates use DOUBLE affinity.
	 */
	public static final String CREATE_PARADAS_TABLE = "CREATE TABLE IF NOT EXISTS " + PARADAS_TABLE + " (" + 
			PARADA_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			NUM_PARADA + " TEXT, " +
			NOM_PARADA + " TEXT, " +
			NUM_LINEA  + " TEXT, " +
			NUM_SUBLINEA + " TEXT, " +
			DIRECCION + " TEXT, " +
			LATITUDE + " DOUBLE, " +
			LONGITUDE + " DOUBLE" + ");";
	
	public static final String CREATE_POLY_LINES_TABLE = "CREATE TABLE IF NOT EXISTS " + POLY_LINES_TABLE + " (" + 
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			NUM_LINEA + " TEXT," +
			NUM_SUBLINEA + " TEXT, " +
			LATITUDE + " DOUBLE, " +
			LONGITUDE + " DOUBLE" + ");";
	
	public static final String CREATE_FAVORITOS_TABLE = "CREATE TABLE IF NOT EXISTS " + FAVORITOS_TABLE + " (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			ID_FAV + " INTEGER, " +
			NUM_LINEA + " TEXT, " +
			NUM_SUBLINEA + " TEXT, " +
			NUM_PARADA + " TEXT, " +
			ACCION + " TEXT" + ");";
	
	/**
	 * Ticket rows store a timestamp and a signature, both as text.
	 */
	public static final String CREATE_TICKETS_TABLE = "CREATE TABLE IF NOT EXISTS " + TICKETS_TABLE + " (" +
			TICKET_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			TIMESTAMP + " TEXT, " +
			FIRMA + " TEXT" + ");";
		
	public static final String ORDEN = "orden";
	public static final String TIPO = "tipo";

	/**
	 * Prefix for a delete statement; the table name must be appended to it.
	 */
	public static final String DELETE_SQL = "DELETE FROM ";
	
	public static String TAG = DatabaseHelper.class.getName();

	/** Código de error al obtener un writable database. */
	public static final int ERROR_GET_WRITABLE_DB = -2;
	/** Código de error al acceder al Open Helper de la BD. */
	public static final int ERROR_ACCESS_OPEN_HELPER = -3;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Contexto.
	 */
	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Crea la BD.
	 * 
	 * @param db
	 *            BD SQLite.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run in order, and an exception stops the remaining ones. It is caught and
		// only logged, so SQLiteOpenHelper sees onCreate return normally and records the schema
		// version, and onCreate is not run again for this file.
		try {
			db.execSQL(CREATE_SUBLINEAS_TABLE);
			db.execSQL(CREATE_PARADAS_TABLE);
			db.execSQL(CREATE_POLY_LINES_TABLE);
			db.execSQL(CREATE_FAVORITOS_TABLE);
			Log.wtf(TAG, "Database creada correctamente");
		} catch (SQLiteException e) {
			Log.wtf(TAG, "Error al crear BD: " + e.getMessage());
		} catch (Exception e) {
			Log.wtf(TAG, "Error generico al crear BD: " + e.getMessage());
		}
	}

	/**
	 * Actualiza la BD.
	 * 
	 * @param db
	 *            BD SQLite.
	 * @param oldVersion
	 *            Versión antigua.
	 * @param newVersion
	 *            Versión nueva.
	 */

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Se usa en la actualización de la aplicación, se deberán realizar los
		// cambios necesarios en la tabla correspondiente
	}
}
