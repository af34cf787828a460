/*
 * Creates and maintains the app's SQLite database "sentinel.db". It holds five tables:
 * notification settings, area-of-interest satellites, area-of-interest items, deep links and
 * achievements. onCreate builds the tables and then seeds six NotificationSettings rows for each
 * mission in Spacecrafts.missions. onUpgrade drops all five tables and repeats those steps, so any
 * version change discards stored data and restores the defaults. SQL errors while creating or
 * dropping tables are printed and swallowed.
 */
package esa.sentinel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import esa.sentinel.util.Spacecrafts;
import esa.sentinel.ui.models.SpacecraftDefinition;

public class SentinelDatabaseHelper extends SQLiteOpenHelper {
	
	public SentinelDatabaseHelper(Context context) {
		// 13 is the schema version; opening a database stored at a lower version calls onUpgrade,
		// which rebuilds everything from scratch.
		super(context, "sentinel.db", null, 13);
	}
	
	// create all tables
	
		private void createTables(SQLiteDatabase db) {
			
			String sql;
			
			// One try covers all five statements, so a failure skips the tables after it; IF NOT
			// EXISTS leaves already existing tables untouched.
			try {
							
				sql = "CREATE TABLE IF NOT EXISTS NotificationSettings( "
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "SpacecraftName VARCHAR(64), "
						+ "SpacecraftNameShort VARCHAR(64), "
						+ "LocationName VARCHAR(64), "
						+ "LatitudeDegrees VARCHAR(64), "
						+ "LongitudeDegrees VARCHAR(64), "
						+ "VisibilityStart INTEGER, "
						+ "VisibilityEnd INTEGER, "
						+ "ElevationLimit REAL, "
						+ "Enabled INTEGER, "
						+ "PreviousState INTEGER )";
				
				db.execSQL(sql);
	
				//tables for aoi notifications
				sql = "CREATE TABLE IF NOT EXISTS AOI_Satellites( "
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "Unique_ID VARCHAR(64), "
						+ "SpacecrafShortName VARCHAR(64) )";
	
				db.execSQL(sql);
	
				// SQLite enforces this foreign key to AOI_Satellites.Unique_ID only when foreign
				// key support is switched on for the connection.
				sql = "CREATE TABLE IF NOT EXISTS AOIItem( "
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "Unique_ID VARCHAR(64), "
							+ "LocationName VARCHAR(64), "
							+ "ProductType VARCHAR(64), "
							+ "Longitude VARCHAR(64), "
							+ "Latitude VARCHAR(64), "
							+ "RelativeOrbitNumber INTEGER, "
							+ "SameTrack INTEGER, "
							+ "SameTile INTEGER, "
							+ "PreviousState INTEGER, "
							+ "EnableNotification INTEGER, "
							+ "FOREIGN KEY (Unique_ID) REFERENCES AOI_Satellites(Unique_ID))";
	
				db.execSQL(sql);
	
				// deep linking table
				sql = "CREATE TABLE IF NOT EXISTS DeepLinking( "
						  + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
						  + "Name TEXT NOT NULL UNIQUE, "
						  + "SectionName TEXT NOT NULL, "
						  + "Satellite TEXT NOT NULL, "
						  + "Timestamp TEXT NOT NULL, "
						  + "TimeWindow TEXT NOT NULL DEFAULT '12_hours', "
						  + "CameraLatitude TEXT, "
						  + "CameraLongitude TEXT, "
						  + "CameraTilt TEXT, "
						  + "CameraHeading TEXT, "
						  + "CameraRange TEXT, "
						  + "ProductType TEXT, "
						  + "POILatitude TEXT, "
						  + "POILongitude TEXT, "
						  + "UserAction TEXT, "
						  + "ColorPalette TEXT, "
						  + "ShowAsConstellation NUMERIC NOT NULL "
						  + " )";
	
				db.execSQL(sql);
	
				// achievements table
				sql = "CREATE TABLE IF NOT EXISTS Achievements( "
						  + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						  + "UUID TEXT NOT NULL UNIQUE, "
						  + "PublicationDate NUMERIC NOT NULL, "
						  + "IsHighlighted TEXT NOT NULL "
						  + " )";
	
				db.execSQL(sql);
							
			}
			catch (SQLException e) {			
				e.printStackTrace();			
			}		
		}
		
		private void dropTables(SQLiteDatabase db) {
			
			String sql;

			try {
				
				sql = "DROP TABLE IF EXISTS NotificationSettings";				
				db.execSQL(sql);

				// AOIItem is dropped before AOI_Satellites, the table its foreign key refers to.
				sql = "DROP TABLE IF EXISTS AOIItem";
				db.execSQL(sql);

				sql = "DROP TABLE IF EXISTS AOI_Satellites";
				db.execSQL(sql);

				sql = "DROP TABLE IF EXISTS DeepLinking";
				db.execSQL(sql);

				sql = "DROP TABLE IF EXISTS Achievements";
				db.execSQL(sql);

			}
			catch(SQLException e) {
				e.printStackTrace();				
			}			
			
		}
		
		private void insertDefaultSettings(SQLiteDatabase db) {
			
			// Each mission gets six rows: user location, four ground stations with fixed
			// coordinates, and a custom location. For example, three missions give 18 rows. Only
			// the user-location row starts enabled. Visibility times all start at -1, and
			// elevation limits are 50 for the user and custom rows and 5 for the stations.
			for (SpacecraftDefinition item : Spacecrafts.missions) {
				
				// user location
				ContentValues values1 = new ContentValues();
				values1.put("SpacecraftName", item.nameLong);
				values1.put("SpacecraftNameShort", item.nameShort);
				values1.put("LocationName", "UserLocation");
				// These rows have no fixed coordinates, so latitude and longitude are stored as
				// NULL.
				values1.putNull("LatitudeDegrees");
				values1.putNull("LongitudeDegrees");
				values1.put("VisibilityStart", (long)-1);
				values1.put("VisibilityEnd", (long)-1);
				values1.put("ElevationLimit", (double)50);
				values1.put("Enabled", 1);
				values1.put("PreviousState", 1);
				
				// gs Maspalomas
				ContentValues values2 = new ContentValues();
				values2.put("SpacecraftName", item.nameLong);
				values2.put("SpacecraftNameShort", item.nameShort);
				values2.put("LocationName", "Maspalomas");
				// The column is declared VARCHAR and so has TEXT affinity in SQLite; this double
				// is stored as text.
				values2.put("LatitudeDegrees", 27.762889);
				values2.put("LongitudeDegrees", -15.6338);
				values2.put("VisibilityStart", (long)-1);
				values2.put("VisibilityEnd", (long)-1);
				values2.put("ElevationLimit", (double)5);
				values2.put("Enabled", 0);
				values2.put("PreviousState", 0);
				
				// gs Matera
				ContentValues values3 = new ContentValues();
				values3.put("SpacecraftName", item.nameLong);
				values3.put("SpacecraftNameShort", item.nameShort);
				values3.put("LocationName", "Matera");
				values3.put("LatitudeDegrees", 40.666379);
				values3.put("LongitudeDegrees", 16.60432);
				values3.put("VisibilityStart", (long)-1);
				values3.put("VisibilityEnd", (long)-1);
				values3.put("ElevationLimit", (double)5);
				values3.put("Enabled", 0);
				values3.put("PreviousState", 0);
				
				// gs Svalbard
				ContentValues values4 = new ContentValues();
				values4.put("SpacecraftName", item.nameLong);
				values4.put("SpacecraftNameShort", item.nameShort);
				values4.put("LocationName", "Svalbard");
				values4.put("LatitudeDegrees", 78.229772);
				values4.put("LongitudeDegrees", 15.407786);
				values4.put("VisibilityStart", (long)-1);
				values4.put("VisibilityEnd", (long)-1);
				values4.put("ElevationLimit", (double)5);
				values4.put("Enabled", 0);
				values4.put("PreviousState", 0);
	
				// gs Inuvik
				ContentValues values5 = new ContentValues();
				values5.put("SpacecraftName", item.nameLong);
				values5.put("SpacecraftNameShort", item.nameShort);
				values5.put("LocationName", "Inuvik");
				values5.put("LatitudeDegrees", 68.319431);
				values5.put("LongitudeDegrees", -133.549186);
				values5.put("VisibilityStart", (long)-1);
				values5.put("VisibilityEnd", (long)-1);
				values5.put("ElevationLimit", (double)5);
				values5.put("Enabled", 0);
				values5.put("PreviousState", 0);
	
				// custom location
				ContentValues values6 = new ContentValues();
				values6.put("SpacecraftName", item.nameLong);
				values6.put("SpacecraftNameShort", item.nameShort);
				values6.put("LocationName", "CustomLocation");
				values6.putNull("LatitudeDegrees");
				values6.putNull("LongitudeDegrees");
				values6.put("VisibilityStart", (long)-1);
				values6.put("VisibilityEnd", (long)-1);
				values6.put("ElevationLimit", (double)50);
				values6.put("Enabled", 0);
				values6.put("PreviousState", 0);
				
				
				// If one insert throws, the rest of this mission's rows are skipped and the error
				// is discarded; the loop still continues with the next mission.
				try {
					
					db.insertOrThrow("NotificationSettings", null, values1);					
					db.insertOrThrow("NotificationSettings", null, values2);					
					db.insertOrThrow("NotificationSettings", null, values3);					
					db.insertOrThrow("NotificationSettings", null, values4);
					db.insertOrThrow("NotificationSettings", null, values5);
					db.insertOrThrow("NotificationSettings", null, values6);
					
				} 
				catch (SQLException e) { }				
				
			}			
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Tables must exist before the default rows are inserted.
			createTables(db);
			insertDefaultSettings(db);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			
			// Runs regardless of oldVer and newVer, so every upgrade wipes settings, AOI data,
			// deep links and achievements before reseeding.
			dropTables(db);
			createTables(db);
			insertDefaultSettings(db);
			
		}
	
}
