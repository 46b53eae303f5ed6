/*
 * Stores retail locations, retailers and categories in a local SQLite database named retailRo and
 * reads them back as model objects. Each create method maps one model object to ContentValues and
 * inserts it with replace-on-conflict, so inserting again with the same nonzero id overwrites that
 * row. Each truncate method drops and recreates one table, so a caller can empty it before loading
 * a fresh set. Location reads join each location to its retailer, so the returned objects also
 * carry the retailer's paying flag and category id text. All row-to-object mapping goes through
 * the getFromRow methods, which look columns up by name.
 */
package ro.prilebex.retailroSqlHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import ro.prilebex.retailroSqlModel.categories;
import ro.prilebex.retailroSqlModel.locations;
import ro.prilebex.retailroSqlModel.retailers;

/**
 * SQLiteOpenHelper opens the database lazily on the first getWritableDatabase or
 * getReadableDatabase call, and runs onCreate or onUpgrade at that point according to the version
 * stored in the file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "retailRo";

    // Table Names
    private static final String TABLE_LOCATION = "locations";
    private static final String TABLE_CATEGORIES="categories";
    /**
     * This spelling is the actual table name, and the join SQL in the three location queries
     * writes retaileres literally, so changing this constant alone would leave those queries
     * pointing at the old name.
     */
    private static final String TABLE_RETAILERS="retaileres";

    // Common column names
    private static final String KEY_ID = "id";
    private static final String KEY_CREATED_AT = "added";

    // Locations table - column names
    private static final String KEY_NAME = "name";
    private static final String KEY_MARKERURL = "marker_url";
    private static final String KEY_DESCRIPTIONS = "descriptions";
    private static final String KEY_HOURES = "houres";
    private static final String KEY_ADRESS = "address";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_WEBSITE = "website";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_RETAILERID = "retailer_id";

    //Category
    private static final String KEY_TITLE = "title";

    //Retailer
    private static final String KEY_PAYING = "paying";
    /**
     * The location queries alias the joined retailer columns to exactly paying and categories_ids,
     * so getFromRowLocation can find them with KEY_PAYING and this key.
     */
    private static final String KEY_CATEGORIES_IDS="categories_ids";


    // Location table create statement
    private static final String CREATE_TABLE_LOCATIONS = "CREATE TABLE "
            + TABLE_LOCATION + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT, "+KEY_CREATED_AT+" DATETIME,"
            + KEY_ADRESS + " TEXT, "
            + KEY_DESCRIPTIONS + " TEXT , "
            + KEY_HOURES+ " TEXT, "
            + KEY_LAT+ " double(10,6) NOT NULL DEFAULT '0.000000' , "
            + KEY_LON+ " double(10,6) NOT NULL DEFAULT '0.000000',"
            + KEY_MARKERURL + " TEXT , "
            + KEY_PHONE + " TEXT , "
            + KEY_WEBSITE + " TEXT ,"
            + KEY_RETAILERID+ " INTEGER" + ")";

// categories table create statement
    private static final String CREATE_TABLE_CATEGORIES= "CREATE TABLE "
            + TABLE_CATEGORIES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_TITLE + " TEXT,"
            + KEY_CREATED_AT + " DATETIME" + " )";

    // retailers table create statement
    private static final String CREATE_TABLE_RETAILERS= "CREATE TABLE "
            + TABLE_RETAILERS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_NAME + " TEXT,"
            + KEY_PAYING + " BOOLEAN, "
            + KEY_CATEGORIES_IDS + " TEXT,"
            + KEY_CREATED_AT + " DATETIME" + " )";



    public DatabaseHelper(Context context) {
        // Passing null for the factory makes the database use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; the three schemas declare no foreign
     * keys, so the order of creation does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_LOCATIONS);
        db.execSQL(CREATE_TABLE_RETAILERS);
        db.execSQL(CREATE_TABLE_CATEGORIES);
    }

    /**
     * Rebuilds every table empty instead of migrating, so a version increase discards all
     * locations, retailers and categories until they are loaded again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RETAILERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        // create new tables
        onCreate(db);
    }
    /**
     * Empties the locations table by dropping it and running its create statement again, which
     * also restores the column layout in CREATE_TABLE_LOCATIONS.
     */
    public void truncateLocations(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
        db.execSQL(CREATE_TABLE_LOCATIONS);
    }
    /*
    * Load new fresh location to db
    */
    public long createLocation(locations myloc) {
        // The helper keeps one open connection, so calling this once per inserted object reuses it
        // rather than reopening the file.
        SQLiteDatabase db = this.getWritableDatabase();

        // loading the values in db
        ContentValues values = new ContentValues();
        // An id of 0 is treated as unset: the column is left out and SQLite assigns the next
        // rowid, since id is an INTEGER PRIMARY KEY. A nonzero id is written as given, which lets
        // callers keep ids they already have.
        if (myloc.getId()!=0){
            values.put(KEY_ID, myloc.getId());
        }
        values.put(KEY_NAME, myloc.getName());
        values.put(KEY_ADRESS, myloc.getAddress());
        values.put(KEY_DESCRIPTIONS, myloc.getDescriptions());
        values.put(KEY_HOURES, myloc.getHoures());
        values.put(KEY_LAT, myloc.getLat());
        values.put(KEY_LON, myloc.getLon());
        values.put(KEY_MARKERURL, myloc.getMarkerUrl());
        values.put(KEY_PHONE, myloc.getPhone());
        values.put(KEY_WEBSITE,myloc.getWebsite());
        values.put(KEY_RETAILERID, myloc.getRetailer_id());


        // insert row
        long location_id = db.insertWithOnConflict(TABLE_LOCATION,null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return location_id;
    }
    /*
    * Load new fresh retailer to db
    */
    public long createRetailer(retailers myret){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Same id rule as createLocation: 0 lets SQLite choose the id, any other value is written
        // and replaces an existing retailer with that id.
        if (myret.getId()!=0){
            values.put(KEY_ID, myret.getId());
        }
        values.put(KEY_NAME, myret.getName());
        // SQLite keeps the BOOLEAN column as a plain integer, so the value goes in as given and
        // getFromRowRetailer reads it back with getInt.
        values.put(KEY_PAYING, myret.getPaying());
        values.put(KEY_CATEGORIES_IDS,myret.getCategory_ids());
        long retailer_id = db.insertWithOnConflict(TABLE_RETAILERS,null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return retailer_id;
    }
    /*
   * Load new fresh category to db
   */
    public long createCategorie(categories mycat){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Same id rule: 0 means SQLite assigns the id, any other id replaces an existing category
        // row.
        if (mycat.getId()!=0){
            values.put(KEY_ID, mycat.getId());
        }
        values.put(KEY_NAME, mycat.getName());
        values.put(KEY_TITLE, mycat.getTitle());
        long category_id = db.insertWithOnConflict(TABLE_CATEGORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return category_id;
    }
    /*
    * Get location by id
    */
    public locations getLocation(long location_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is concatenated into the SQL as a number. The LEFT JOIN keeps a location whose
        // retailer_id matches no retailer, with paying and categories_ids then NULL.
        String selectQuery = "SELECT  loc.*,ret.paying as paying, ret.categories_ids as categories_ids FROM " + TABLE_LOCATION + " " +
                "loc LEFT JOIN retaileres as ret ON ret.id="+
        "loc." + KEY_RETAILERID + " WHERE loc." + KEY_ID + "=" + location_id;
        Log.e(LOG, selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        // An id with no row gives an empty location.
        locations loc = new locations();
        if (c.moveToFirst()) {
            loc = getFromRowLocation(c);
        }
        c.close();

        return loc;
    }

    /**
     * Same join as getLocation without a WHERE clause, so every location is returned, including
     * those without a matching retailer; an empty table gives an empty list.
     */
    public List<locations> getAllLocations() {
        List<locations> alllocations = new ArrayList<locations>();
        String selectQuery = "SELECT  loc.*,ret.paying as paying, ret.categories_ids as categories_ids FROM " + TABLE_LOCATION + " " +
                "loc LEFT JOIN retaileres as ret ON ret.id="+
                "loc." + KEY_RETAILERID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            // The do/while after moveToFirst maps the first row before moveToNext is called, so no
            // row is skipped, and an empty cursor never enters the loop.
            do {
                locations loc = getFromRowLocation(c);

                // adding to list
                alllocations.add(loc);

            } while (c.moveToNext());
        }

        c.close();
        return alllocations;
    }
    /*
     * get all categories from local SQLlite Table
     */
    public List<categories> getAllCategories() {
        List<categories> allitems = new ArrayList<categories>();
        // Selecting every column lets getFromRowCategorie find id, name and title by name whatever
        // their order.
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                categories categorie = getFromRowCategorie(c);
                // adding to list
                allitems.add(categorie);

            } while (c.moveToNext());
        }
        c.close();
        return allitems;
    }
    /*
    * get all items from local SQLLite location that are in visible region
    */
    public List<locations> getAllLocationsForRegion(VisibleRegion vr) {
        List<locations> alllocations = new ArrayList<locations>();
        // The visible region is reduced to the rectangle given by latLngBounds, with strict
        // comparisons. For southwest (44.0, 25.0) and northeast (45.0, 26.5), a location at lat
        // 44.5, lon 26.0 is returned, while one at exactly lat 45.0 is not.
        String selectQuery ="SELECT   loc.* ,ret.paying as paying, ret.categories_ids as categories_ids FROM locations as loc " +
                "LEFT JOIN retaileres as ret ON ret.id = loc.retailer_id " +
                "WHERE (loc.lat > " + vr.latLngBounds.southwest.latitude +
                " AND loc.lon > " + vr.latLngBounds.southwest.longitude + " ) " +
                "AND (loc.lat < " + vr.latLngBounds.northeast.latitude +
                " AND loc.lon < " + vr.latLngBounds.northeast.longitude + " ) ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // getCount makes the cursor run the query before the rows are read.
        Log.d("TOTAL ROWS: ",String.valueOf(c.getCount()));
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                locations loc = getFromRowLocation(c);

                // adding to list
                alllocations.add(loc);

            } while (c.moveToNext());
        }

        c.close();
        return alllocations;
    }

    /*
    * TRUNCATE AND REFRESH RETAILER TABLE
    */
    public void truncateRetailers(){
        // Dropping the table does not touch locations, so their retailer_id values stay, and until
        // retailers are loaded again the location queries return NULL paying and categories_ids
        // for them.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RETAILERS);
        db.execSQL(CREATE_TABLE_RETAILERS);

    }
    /*
    * TRUNCATE AND REFRESH CATEGORIES TABLE
    */
    public void truncateCategories(){
        // Same drop-and-recreate approach for categories; no SQL here joins against this table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL(CREATE_TABLE_CATEGORIES);
    }
    /*
    * get all items from local SQLLite retailer
    */

    public List<retailers> getAllRetailers() {
        List<retailers> allretailers = new ArrayList<retailers>();
        // The retailers table has no descriptions column, which getFromRowRetailer allows for by
        // checking that column's index.
        String selectQuery = "SELECT  * FROM " + TABLE_RETAILERS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                retailers retailer = getFromRowRetailer(c);
                // adding to list
                allretailers.add(retailer);

            } while (c.moveToNext());
        }
        c.close();
        return allretailers;
    }






    /**
     * Maps the cursor's current row to a locations object by column name without moving the
     * cursor. The cursor must contain every locations column plus paying and categories_ids, which
     * the three location queries supply through their aliases.
     */
    public locations getFromRowLocation(Cursor c){
        locations loc = new locations();
        loc.setId((c.getInt((c.getColumnIndex(KEY_ID)))));
        loc.setDescriptions(c.getString(c.getColumnIndex(KEY_DESCRIPTIONS)));
        loc.setName(c.getString(c.getColumnIndex(KEY_NAME)));
        loc.setAddress(c.getString(c.getColumnIndex(KEY_ADRESS)));
        loc.setMarkerUrl(c.getString(c.getColumnIndex(KEY_MARKERURL)));
        // getInt returns a primitive that is boxed for setPaying, so paying is never null on a
        // location read here.
        loc.setPaying(c.getInt(c.getColumnIndex(KEY_PAYING)));
        loc.setLat(c.getDouble(c.getColumnIndex(KEY_LAT)));
        loc.setLon(c.getDouble(c.getColumnIndex(KEY_LON)));
        loc.setWebsite(c.getString(c.getColumnIndex(KEY_WEBSITE)));
        loc.setHoures(c.getString(c.getColumnIndex(KEY_HOURES)));
        loc.setPhone(c.getString(c.getColumnIndex(KEY_PHONE)));
        loc.setRetailer_id(c.getInt(c.getColumnIndex(KEY_RETAILERID)));
        loc.setRetailer_categories_ids(c.getString((c.getColumnIndex(KEY_CATEGORIES_IDS))));
        return loc;
    }
    /**
     * Maps one retailers row by column name; only the descriptions lookup is guarded, so id, name,
     * paying and categories_ids must be in the cursor.
     */
    public retailers getFromRowRetailer(Cursor c){
        retailers ret= new retailers();
        ret.setId((c.getInt((c.getColumnIndex(KEY_ID)))));
        // the retailers table has no descriptions column
        int descriptionsIndex = c.getColumnIndex(KEY_DESCRIPTIONS);
        if (descriptionsIndex != -1) {
            ret.setDescriptions(c.getString(descriptionsIndex));
        }
        ret.setName(c.getString(c.getColumnIndex(KEY_NAME)));
        // Boxed from getInt, so a retailer read from the database always has a non-null paying.
        ret.setPaying(c.getInt((c.getColumnIndex(KEY_PAYING))));
        ret.setCategory_ids(c.getString((c.getColumnIndex(KEY_CATEGORIES_IDS))));
    return ret;
    }
    /**
     * Maps only id, name and title; the added column is not read.
     */
    public categories getFromRowCategorie(Cursor c){
        categories ret= new categories();
        ret.setId((c.getInt((c.getColumnIndex(KEY_ID)))));
        ret.setName(c.getString(c.getColumnIndex(KEY_NAME)));
        ret.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
        return ret;
    }
    /**
     * Closes the connection the helper holds; a later call to any method here opens it again
     * through getReadableDatabase or getWritableDatabase.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
