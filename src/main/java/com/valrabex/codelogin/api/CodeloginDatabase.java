package com.valrabex.codelogin.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Map;

/**
 * Class to manage database connections
 *
 */
final class CodeloginDatabase {
	
	/**
	 * Database object
	 */
	private static SQLiteDatabase database;
	/**
	 * Singleton instance
	 */
	private static CodeloginDatabase instance = null;
	
	/**
	 * The database handle is static, so every static method below works only after getInstance has
	 * run once.
	 */
	private CodeloginDatabase(Context context) {

		// create or open the database
		database = context.openOrCreateDatabase("codeloginapi.db", Context.MODE_PRIVATE, null);

		// key is not unique here, so inserting an existing key adds a second row; findValues then
		// returns whichever row the query yields first.
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "user_data"
				+ " (key STRING, value BLOB)");

		// key is UNIQUE here, so SQLiteDatabase.insert of an existing identity key fails and
		// returns -1 rather than replacing the row.
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "identities_data"
				+ " (key STRING UNIQUE, value BLOB)");
	}
	
	/**
	 * Retrieves an instance for the class
	 * @param context
	 * @return
	 */
	protected static CodeloginDatabase getInstance(Context context) {
		// Only the context from the first call is used until close clears the instance.
		if (instance == null) {
			instance = new CodeloginDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Inserts a data entry in the storage
	 *
	 * @param identifier Data entry identifier
	 * @param values The entry data. The key is the entry identifier, and the value the entry data.
	 */
	protected static void insertValues(String identifier, ContentValues values) {
		database.beginTransaction();
		database.insert(tableFor(identifier), null, values);
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Gets a data entry from the storage
	 *
	 * @param identifier Data entry identifier
	 * @param keyValuePair The entry data. The key is the entry identifier, and the value the entry data.
	 * @return  A <tt>ContentValues</tt> object. The key is the entry identifier, and the value the entry data.
	 */
	protected static ContentValues findValues(String identifier, ContentValues keyValuePair) {
		ContentValues result = null;
		String whereClause = null;
		String tableName = null;
		String[] whereArgs = new String[1];
		Iterator<Map.Entry<String,Object>> it = keyValuePair.valueSet().iterator();
		// Only the first entry of keyValuePair is used as the filter; an empty one returns null
		// without querying.
		if (it.hasNext()) {
			Map.Entry<String, Object> keyValue = it.next();
			whereClause = keyValue.getKey() + "=?";
			tableName = tableFor(identifier);
			whereArgs[0] = (String) keyValue.getValue();
			
			Cursor queryResult = database.query(tableName, null, whereClause, whereArgs, null, null, null);
			
			if (!queryResult.moveToFirst()) {
				queryResult.close();
			}
			else {
				result = new ContentValues();
				// Column 0 is key and column 1 is value, in the order of the CREATE TABLE
				// statements.
				result.put(queryResult.getString(0), queryResult.getBlob(1));
				queryResult.close();
			}
		}
		return result;
	}
	
	protected static ContentValues[] queryAll(String identifier) {
		ContentValues[] result = null;
		
		String tableName = tableFor(identifier);
		Cursor queryResult = database.query(tableName, null, null, null, null, null, null);
		// An empty table yields null, not an empty array.
		if (!queryResult.moveToFirst()) {
			queryResult.close();
		}
		else {
			int qSize = queryResult.getCount();
			result = new ContentValues[qSize]; 
			int i = 0;
			while(i < qSize) {
				result[i] = new ContentValues();
				result[i].put(queryResult.getString(0), queryResult.getBlob(1));
				queryResult.moveToNext();
				i++;
			}
			queryResult.close();
		}
		return result;
	}
	
	/**
	 * Updates a data entry from the storage
	 * @param identifier Data entry identifier
	 * @param values The entry data. The key is the entry identifier, and the value the entry data.
	 * @param whereClauseContent ContentValues whose first entry selects the row
	 */
	protected static void updateValues(String identifier, ContentValues values, ContentValues whereClauseContent) {
		String whereClause = null;
		String tableName = null;
		String[] whereArgs = new String[1];
		// whereClauseContent must hold at least one entry, or next() throws
		// NoSuchElementException.
		Map.Entry<String, Object> keyValue = whereClauseContent.valueSet().iterator().next();
		whereClause = keyValue.getKey() + "=?";
		tableName = tableFor(identifier);
		whereArgs[0] = (String) keyValue.getValue();
		
		database.beginTransaction();
		database.update(tableName, values, whereClause, whereArgs);
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * Deletes all data in the storage
	 */
	protected static void clearAll() {
		// Both deletes and the table recreation run in a single transaction.
		database.beginTransaction();
		database.delete("user_data", null, null);
		database.delete("identities_data", null, null);
		// Recreates the tables if missing
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "user_data"
				+ " (key STRING, value BLOB)");
		
		database.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "identities_data"
				+ " (key STRING UNIQUE, value BLOB)");
		database.setTransactionSuccessful();
		database.endTransaction();
	}	
	
	/**
	 * Retrieves the table in the database corresponding to the input identifier:
	 * 1.	If identifier belongs to a normal data entry, then identifier corresponds to the user_data table
	 * 2.	If identifier belongs to a user identity data entry, then identifier corresponds to the identities_data table
	 * @param identifier
	 * @return
	 */
	private static String tableFor(String identifier) {
		String result;
		// "ID_x1" maps to identities_data; "STATUS" maps to user_data.
		if (identifier.startsWith(StorageKeys.identityKeyPrefix)) {
			// we use table 2
			result = "identities_data";
		}
		else {
			// table 1
			result = "user_data";
		}
		return result;
	}
	
	/**
	 * Closes the database
	 */
	protected static void close() {
		try {
            // The instance is cleared even when the close is skipped or fails, so the next
            // getInstance reopens the database.
            CodeloginDatabase.instance = null;
            if (!database.inTransaction() && 
                   !database.isDbLockedByCurrentThread() && 
                   !database.isDbLockedByOtherThreads()) { 
                CodeloginDatabase.database.close();
            }
        } 
        catch (Exception ex) {
        	// ignored
        }
	}
	
}
