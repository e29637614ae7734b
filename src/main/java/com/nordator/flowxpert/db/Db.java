package com.nordator.flowxpert.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionData;
import com.nordator.flowxpert.dto.FXFunctionInputData;
import com.nordator.flowxpert.dto.FXFunctionOutputData;
import com.nordator.flowxpert.providers.DbProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Opens flowxpert.db and offers static helpers that go through the provider. Every static method
 * uses sResolver, so a Db must have been constructed at least once before any of them is called.
 */
public class Db extends SQLiteOpenHelper
{
    private static final String           TAG              = Db.class.getSimpleName();

    /**
     * lock used to synchronize access to the database (e.g. during backup and restore)
     */
    public static final Object[]          sDataLock        = new Object[0];

    /**
     * name of the file where the database is stored
     */
    public static final String            DATABASE_NAME    = "flowxpert.db";

    /*
     * Database version
     */
    private static final int              DATABASE_VERSION = 6;

    /**
     * Set by the constructor from the last context passed in, and shared by all static methods.
     */
    private static ContentResolver        sResolver;
    
    /**
     * Joins row ids into the text stored in the input_ids, output_ids and components columns, e.g.
     * ids 3, 7 and 12 give "3,7,12".
     */
    public static final String            SEPERATOR        = ",";

    
    public Db(Context context)
    {
        // Null selects the default cursor factory. Opening a file stored under a lower version
        // than DATABASE_VERSION runs onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        getContentResolver(context);
    }
    
    
    private static void getContentResolver(Context context)
    {
        sResolver = context.getContentResolver();
    }
    
    
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        /*
         * Creates all the tables
         */
    	Log.d(TAG,"creating databases...");
    	DbFunction.onCreate(database);
        DbFunctionInput.onCreate(database);
        DbFunctionOutput.onCreate(database);
        DbComposition.onCreate(database);
        DbComponent.onCreate(database);
    }
    

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    	Log.d(TAG,"upgrading databases...");
            // Each table handles its own upgrade. DbComposition and DbComponent drop and recreate
            // their tables, so their rows are lost on any version change.
            DbFunction.onUpgrade(database, oldVersion, newVersion);
            DbFunctionInput.onUpgrade(database, oldVersion, newVersion);
            DbFunctionOutput.onUpgrade(database, oldVersion, newVersion);
            DbComposition.onUpgrade(database, oldVersion, newVersion);
            DbComponent.onUpgrade(database, oldVersion, newVersion);
    }


    @Deprecated
    public static void deleteDb()
    {
        // Works through the provider rather than the open database, so the provider decides what
        // an empty selection removes.
        sResolver.delete(DbProvider.FUNCTION_URI, "", null);
        sResolver.delete(DbProvider.FUNCTION_INPUT_URI, "", null);
        sResolver.delete(DbProvider.FUNCTION_OUTPUT_URI, "", null);
        sResolver.delete(DbProvider.COMPOSITION_URI, "", null);
        sResolver.delete(DbProvider.COMPONENT_URI, "", null);
    }
    
    
    /**
     * Gets the id inside the database of the passed function
     */
    public static long getFunctionIdFor(String _rawname)
    {
        // Stays -1 when no function row has this rawname; callers test for exactly -1.
        long id = -1;

        Cursor cursor = sResolver.query(DbProvider.FUNCTION_URI, DbFunction.getProjection(), "rawname"
                + "=?", new String[] { _rawname }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Only the first matching row is read.
                id = cursor.getInt(0);
            }

            cursor.close();
        }
        return id;
    }
    
    
    /**
     * Saves a FXFunctionData object to the database.
     * 
     * @param FXFunctionData object to save
     * @return true if save was successful, or false if failure occurred 
     */
    public static boolean saveFunctionData(FXFunctionData functiondata)
    {
        String name = functiondata.getName();
        
        // The rawname lookup decides between a new row and an update of the existing one.
        long functiondataId = getFunctionIdFor(name);
        if (functiondataId == -1L)
        {
            //FXFunctionData previously not in database
            return insertFunctionData(functiondata);
        }
        else
        {
            //FXFunctionData was already in the database, lets update it
            return updateFunctionData(functiondata, functiondataId);
        }
    }
    
    
    /**
     * inserts a FXFunctionData object into the database (scenario: FXFunctionData is NOT already in the database)
     * @param FXFunctionData
     * @return true if save was successful, or false if failure occurred
     */
    public static boolean insertFunctionData(FXFunctionData functiondata)
    {
        ContentValues values = new ContentValues();
        values.put("rawname", functiondata.getName());
        
        // The provider returns the row's URI, whose last path segment is the new id, e.g. a URI
        // ending in "/42" gives 42.
        Uri functionUri = sResolver.insert(DbProvider.FUNCTION_URI, values);
        long id = Long.parseLong(functionUri.getLastPathSegment());
        if (id < 0)
        {
            //couldn't insert FXFunctionData object
            return false;
        }
        else
        {
            // The insert stores only rawname; graph values and the input and output id lists are
            // written by the update.
            return updateFunctionData(functiondata, id);
        }
    }
    
    
    /**
     * updates a FXFunctionData object that already exists in the database
     * @param FXFunctionData
     * @param id of the FXFunctionData object that already exists in the database
     * @return true if save was successful, or false if failure occurred
     */
	public static boolean updateFunctionData(FXFunctionData functiondata, long functionid)
	{
        //part 1: Process FXFunctionInputData objects of functiondata
        
        Set<FXFunctionInputData> inputs = functiondata.getInputs();
        
        StringBuilder inputids = new StringBuilder();
        // A new input row is inserted for every input on each save, and its id is appended in the
        // set's iteration order.
        for (FXFunctionInputData input : inputs)
        {
            int index = input.getIndex();
            int unit = input.getUnit();
            int  displayUnit = input.getDisplayUnit();
            String value = input.getValue();
            
            FXCompositionData cdata = input.getComposition();
            long cdataId = -1;	//stays -1 if the input has no composition
            
            if (cdata != null)	//input is associated to FXCompositionData object
                {
                // A composition not yet stored carries -1 here: it is inserted first, so that its
                // component rows get its id.
                cdataId = cdata.getDbId();
                
                String cname = cdata.getName();
                String ctype = cdata.getType();
                if (cdataId == -1)
                    cdataId = updateComposition(cdataId, cname, ctype, "");
                
                //write composition and its components to the database
                cdataId = updateComposition(cdataId, cname, ctype, getComponentIds(cdata, cdataId));
                // Returns at the first failure; rows written earlier in this call stay in the
                // database.
                if (cdataId == -1)
                {
                    return false;
                }
                
                }
            long inputid = addFunctionInputData(index, unit, value, displayUnit, cdataId, functionid);
            if (inputid < 0)
                {
                return false;
                }
            else
                {
                // The separator goes only between ids, so one input gives "5", two give "5,6", and
                // no inputs give "".
                if (inputids.length() > 0)
                    {
                    inputids.append(SEPERATOR);
                    }
                inputids.append(String.valueOf(inputid));
                }
            }
        
        
        //part2: Process FXFunctionOutputData objects of functiondata
        
        Set<FXFunctionOutputData> outputs = functiondata.getOutputs();
        
        StringBuilder outputids = new StringBuilder();
        for (FXFunctionOutputData output : outputs)
            {
            int index = output.getIndex();
            int unit = output.getUnit();
            int displayunit = output.getDisplayUnit();
            // Output rows are inserted for every output on each save, like the inputs above.
            long outputid = addFunctionOutputData(index, unit, displayunit, functionid);
            if (outputid < 0)
                {
                return false;
                }
            else
                {
                if (outputids.length() > 0)
                    {
                    outputids.append(SEPERATOR);
                    }
                outputids.append(String.valueOf(outputid));
                }
            }
        
        
        //part3: Update FXFunctionData object that was passed in
        
        Uri uri = DbProvider.generateUriForFunctionWithId(functionid);

        ContentValues values = new ContentValues();
        values.put("graph_input", Integer.valueOf(functiondata.getGraphInput()));
        values.put("graph_output", Integer.valueOf(functiondata.getGraphOutput()));
        values.put("input_ids", inputids.toString());
        values.put("output_ids", outputids.toString());
        
        // Both the id in the URI and the rawname must match; anything but exactly one changed row
        // counts as failure.
        int numrowsaffected = sResolver.update(uri, values, "rawname" + "=?", new String[] { functiondata.getName() });
        
        if (numrowsaffected == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
	}
	
	
	/**
	 * Inserts a FXFunctionInputData object into the database.
	 * @return id of the inserted row
	 */
	public static long addFunctionInputData(int index, int unit, String value, int displayunit, long compositionid, long functionid)
    {
        ContentValues values = new ContentValues();
        values.put("_index", Integer.valueOf(index));
        values.put("unit", Integer.valueOf(unit));
        values.put("value", value);
        values.put("display_unit", Integer.valueOf(displayunit));
        // -1 is stored when the input has no composition.
        values.put("composition_id", Long.valueOf(compositionid));
        values.put("function_id", Long.valueOf(functionid));

        Uri functionInputDataUri = sResolver.insert(DbProvider.FUNCTION_INPUT_URI, values);
        return Long.parseLong(functionInputDataUri.getLastPathSegment());
    }
	

	/*
	 * Inserts a FXFunctionOutputData object into the database.
	 * Returns the id of the inserted row.
	 */
	public static long addFunctionOutputData(int index, int unit, int displayunit, long functionid)
	{
		ContentValues values = new ContentValues();
		values.put("_index", Integer.valueOf(index));
		values.put("unit", Integer.valueOf(unit));
		values.put("display_unit", Integer.valueOf(displayunit));
		values.put("function_id", Long.valueOf(functionid));
		
		Uri functionOutputDataUri = sResolver.insert(DbProvider.FUNCTION_OUTPUT_URI, values);
		
		return Long.parseLong(functionOutputDataUri.getLastPathSegment());
	}

	
	/**
     * saves a FXCompositionData object to the database. note that no type-checking is done on the composition
     * @param	long id -> pass in -1 if saving a new FXCompositionData object that has been created; pass in appropriate id otherwise
     * @param	String name -> assumes that it is a valid name
     * @param	String type -> assumes that it is a valid type
     * @param	String componentids (components of the FXCompositionData)
     * @return	returns -1 if fails; otherwise returns a long id
     */
    public static long updateComposition(long id, String name, String type, String componentids)
    {
        ContentValues values = new ContentValues();
        values.put(DbComposition.COLUMN_NAME,  name);
        values.put(DbComposition.COLUMN_TYPE, type);
        // A row counts as unnamed when the name is null or exactly "Unnamed Composition";
        // loadNamedCompositions skips such rows.
        values.put(DbComposition.COLUMN_UNNAMED, (name == null || name.equals("Unnamed Composition") == true) ? 1 : 0);
        values.put(DbComposition.COLUMN_COMPONENTS, componentids);

        // -1 means insert and take the new id from the returned URI; any other id updates that row
        // in place.
        if (id == -1)
        {
            //saving a new FXCompositionData object
            Uri uri = sResolver.insert(DbProvider.COMPOSITION_URI, values);

            id = Long.valueOf(uri.getLastPathSegment());
        }
        else
        {
            //updating existing FXCompositionData object
            Uri uri = DbProvider.generateUriForCompositionWithId(id);
            int numrowsaffected = sResolver.update(uri, values, null, null);
            // Zero or several changed rows both report failure as -1.
            if (numrowsaffected != 1)
            {
                //something went wrong
                id = -1;
            }
        }
        
        return id;
    }
    
    
    /**
     * renames a compositon
     * @return id if success; returns -1 otherwise
     */
    public static long updateCompositionName(long id, String name)
	{
		ContentValues values = new ContentValues();
		values.put(DbComposition.COLUMN_NAME, name);

		Uri uri = DbProvider.generateUriForCompositionWithId(id);
		int numrowsaffected = sResolver.update(uri, values, null, null);
		// The name is the only column changed; type, flags and component list are untouched.
		if (numrowsaffected != 1)
		{
			// something went wrong
			return -1;
		}
		else
		{
			return id;
		}
	}
    
	
    /**
     * Inserts a FXComponentData object into the database.
     * @return returns id
     */
    public static long addComponentData(int index, double value, long compositionid)
	{
		ContentValues values = new ContentValues();
		values.put(DbComponent.COLUMN_INDEX, Integer.valueOf(index));
		// COLUMN_VALUE is declared text, so SQLite stores the double in its text form.
		values.put(DbComponent.COLUMN_VALUE, Double.valueOf(value));
		values.put(DbComponent.COLUMN_COMPOSITION_ID, Long.valueOf(compositionid));

		Uri componentDataUri = sResolver.insert(DbProvider.COMPONENT_URI, values);
		return Long.parseLong(componentDataUri.getLastPathSegment());
	}
    
    
    /**
     * Loads the saved values for the passed FXFunction
     * @param FXFunction function The FXFunction for which to load the saved values
     * @return FXFunctionData The saved values for the passed FXFunction or null if they could not be found
     */
    public static FXFunctionData loadFunctionData(FXFunction _function) throws IllegalArgumentException
    {
        
        FXFunctionData data = null;

        Cursor cursor = sResolver.query(DbProvider.FUNCTION_URI, DbFunction.getProjection(), "rawname"
                + "=?", new String[] { _function.getRawName() }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // Every matching row is read in turn, so the last one wins; null is returned when
                // none match.
                do
                {
                    data = new FXFunctionData(cursor);
                    
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return data;
    }

    
    /**
     * gets a FXFunctionInputData object from the database
     * @return FXFunctionInputData or null if the passed id couldn't be found
     */
    public static FXFunctionInputData getFunctionInputData(long id)
    {
    	FXFunctionInputData data = null;
    	
    	Cursor cursor = sResolver.query(DbProvider.FUNCTION_INPUT_URI, DbFunctionInput.getProjection(), "_id" + "=?", new String[] { String.valueOf(id) }, null);
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			do 
    			{
    				// The query is by _id, so at most one row is expected.
    				data = new FXFunctionInputData(cursor);
    			}
    			while (cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	return data;
    	
    }
    
    
    /**
     * gets a FXFunctionOutputData object from the database
     * @return FXFunctionOutputData or null if the passed id couldn't be found
     */
    public static FXFunctionOutputData getFunctionOutputData(long id)
    {
    	FXFunctionOutputData data = null;
    	
    	Cursor cursor = sResolver.query(DbProvider.FUNCTION_OUTPUT_URI, DbFunctionOutput.getProjection(), "_id" + "=?", new String[] { String.valueOf(id) }, null);
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			do 
    			{
    				data = new FXFunctionOutputData(cursor);
    			}
    			while (cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	return data;
    }
    
	
    /**
     * Loads the saved values for the passed FXCompositionData object.
     * Note: creates a new instance of FXCompositionData from the Database onto memory and returns it (as opposed to setting the passed in reference to the newly created object)
     * @param id of the FXCompositionData object (specifiable through DB).
     * @return The saved values of the FXCompositionData from the Database or null if not found.
     */
    public static FXCompositionData getCompositionData(long id)
    {   
    	FXCompositionData data = null;
    	
    	Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, DbComposition.getProjection(), DbComposition.COLUMN_ID + "=?", new String[] { String.valueOf(id) }, null);

    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			do 
    			{
    				data = new FXCompositionData(cursor);
    			}
    			while (cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	return data;
    }

	
    /**
     * Gets a FXComponentData object from the passed id in the database.
     * Note: returns a new, initialized, instance.
     * @return FXComponentData object
     * @return null if passed id couldn't be found in the database
     */
    public static FXComponentData getComponentData(long id)
	{
		FXComponentData data = null;
		
		Cursor cursor = sResolver.query(DbProvider.COMPONENT_URI, DbComponent.getProjection(), DbComponent.COLUMN_ID + "=?", new String[] { String.valueOf(id) }, null);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					data = new FXComponentData(cursor);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		return data;
	}
    
	
    /**
     * retrieves all custom-saved compositions from the database
     * @param _type the composition type
     * @return the compositions
     */
    public static List<FXCompositionData> loadNamedCompositions(String _type)
    {
        List<FXCompositionData> compositions = new ArrayList<FXCompositionData>();
        
        // Keeps rows whose name is not "" and whose unnamed flag is not 1, sorted by name. Rows
        // with a NULL name or NULL unnamed flag are left out as well, because SQL comparisons with
        // NULL are never true. The type is matched with LIKE, so "%" and "_" act as wildcards and
        // ASCII case is ignored.
        Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, DbComposition.getProjection(), DbComposition.COLUMN_NAME + " != ? AND (" + DbComposition.COLUMN_TYPE + " LIKE ?) AND " + DbComposition.COLUMN_UNNAMED + " != 1", new String[] { "", _type }, DbComposition.COLUMN_NAME + " ASC");
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    FXCompositionData composition = new FXCompositionData(cursor);
                    compositions.add(composition);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return compositions;
    }
    
    
    /**
     * returns the default composition
     * @return default composition
     */
    public static FXCompositionData getDefaultComposition()
    {
        FXCompositionData defaultComposition = null;

        // If several rows carry is_default = 1, the last one read is returned.
        Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, DbComposition.getProjection(), DbComposition.COLUMN_IS_DEFAULT + " == 1 ", null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    defaultComposition = new FXCompositionData(cursor);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        return defaultComposition;
    }
    
    
    /**
     * save default composition
     * @param composition data to be saved
     * @return ID FXCompositionData saved
     */
    public static long saveDefaultComposition(FXCompositionData compositionData) throws IllegalStateException
    {
        //set id to 1 (so that will overwrite previous default composition with this one)
    	compositionData.setDbId(1L);
    	
    	//use the standard saveCompositionData() method
        return saveCompositionData(compositionData);
    }
    
    
    /**
     * save the passed FXCompositionData object into the database. Note that names are expected to be unique. If a composition already exists in the database with the same name and type as the passed FXCompositionData object
     * then that object in the database will be overwritten with the FXCompositionData object passed as the argument to this function.
     * @param compositionData the FXCompositionData object to be saved to the database
     * @return the id of the FXCompositionData object saved in the database
     * @throws IllegalStateException if this function was not able to save the FXCompositionData object to the database
     */
    public static long saveCompositionData(FXCompositionData compositionData) throws IllegalStateException
    {
        //form ContentValue object to hold the FXCompositionData object's name-value pairs
    	ContentValues values = new ContentValues();
        
        values.put(DbComposition.COLUMN_NAME, compositionData.getName());
        values.put(DbComposition.COLUMN_TYPE, compositionData.getType());
        // The sample flag is always 0 here; only insertSampleGasComposition writes 1.
        values.put(DbComposition.COLUMN_UNNAMED, (compositionData.isUnnamed() == true ? 1 : 0));
        values.put(DbComposition.COLUMN_SAMPLE, 0);	//default to false

        // Only the exact name "Default" marks the default composition. A null name throws here.
        if(compositionData.getName().equals("Default"))
        {
            //composition is default composition
        	values.put(DbComposition.COLUMN_IS_DEFAULT, 1);
        }
        else
        {
            //composition is not default composition
        	values.put(DbComposition.COLUMN_IS_DEFAULT, 0);
        }
        
        long compositionDataId;
        
        //determine if exist previous FXCompositionData object in the database with the same name and type (if should write or if overwrite the old object)
        FXCompositionData prev = loadCompositionForName(compositionData.getName(), compositionData.getType()); //note that the returned object is a new instance
        
        Uri compositionDataUri;
        
        // A stored row with a matching name and type is reused by id; otherwise the row is
        // inserted first so the component rows below have a composition id.
        if (prev != null)	//previous composition found with the same name and type (set id to that of the previous FXcompositionData object such that it gets overwritten)
        {
        	compositionDataUri = DbProvider.generateUriForCompositionWithId(prev.getDbId());
        } else {				//previous composition with same name and type was not found. write a new line to the database
        	compositionDataUri = sResolver.insert(DbProvider.COMPOSITION_URI, values);
        }

        compositionDataId = Long.parseLong(compositionDataUri.getLastPathSegment());
        
        StringBuilder componentIds = new StringBuilder();
        
        // Components are always inserted as new rows, even when the composition row is reused.
        for (FXComponentData data : compositionData.getComponents())
        {
        	ContentValues childvalues = new ContentValues();
        	childvalues.put(DbComponent.COLUMN_INDEX, Integer.valueOf(data.getIndex()));
        	childvalues.put(DbComponent.COLUMN_VALUE, Double.valueOf(data.getValue()));
        	childvalues.put(DbComponent.COLUMN_COMPOSITION_ID, Long.valueOf(compositionDataId));
            
        	Uri componentDataUri = sResolver.insert(DbProvider.COMPONENT_URI, childvalues);	//write component to component table to database
        	String id = componentDataUri.getLastPathSegment();

        	if (componentIds.length() > 0)
        	{
        		componentIds.append(SEPERATOR);
        	}
        	componentIds.append(id);
        }
        
        //update
        values.put(DbComposition.COLUMN_COMPONENTS, componentIds.toString());
        // This final update writes the full value set together with the component list, so a
        // reused row gets all fields overwritten.
        int numRowsUpdated = sResolver.update(DbProvider.generateUriForCompositionWithId(compositionDataId), values, DbComposition.COLUMN_ID + "= ?",
                new String[] { String.valueOf(compositionDataId) });
        // Failure is reported by exception, unlike updateComposition's -1.
        if (numRowsUpdated != 1)
        {
            throw new IllegalStateException("Unable to save FXCompositionData to the database");
        }
        return compositionDataId;
    }
    
	
    /**
     * Loads the saved composition with the passed name and type
     * @param name of the composition
     * @param type of the composition
     * @return a new instance of the FXCompositionData retrieved from the database or null if could not be found
     */
    public static FXCompositionData loadCompositionForName(String _name, String _type)
    {
        FXCompositionData compositionData = null;
        // Name and type must match exactly. Only the first match is returned.
        Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, DbComposition.getProjection(),DbComposition.COLUMN_NAME + " = ? AND (" + DbComposition.COLUMN_TYPE + " = ?)", new String[] { _name, _type }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
            	compositionData = new FXCompositionData(cursor); //note that the returned object is a new instance
            }
            cursor.close();
        }
        return compositionData;
    }
    
    
    /**
     * deletes the passed FXCompositionData object from the database. Note that this FXCompositionData object will NOT be deleted from memory
     * @param FXCompositionData object -> note that this object's ID must not be -1
     */
    public static void deleteCompositionAndAllOfItsFunctionInputs(FXCompositionData compositionData)
    {
        //set up reference to the composition's id in the database
        long id = compositionData.getDbId();

        // -1 marks a composition that was never stored.
        if (id == -1)
        {
            throw new IllegalArgumentException("cannot delete FXCompositionData object that is not in the database");
        }
        
        
        //delete association this composition has with every function input
        Cursor cursor = sResolver.query(DbProvider.FUNCTION_INPUT_URI, DbFunctionInput.getProjection(), "composition_id" + " = ?", new String[] { String.valueOf(id) }, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    FXFunctionInputData functionInputData = new FXFunctionInputData(cursor);        //build FXFunctionInputData object from cursor
                    functionInputData.setCompositionData(null);                // set its composition to null 
                    Uri uri = DbProvider.generateUriForFunctionInputWithId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                    ContentValues values = new ContentValues();
                    // The link is cleared by storing an empty string, so later "composition_id =
                    // ?" lookups by numeric id no longer find these inputs.
                    values.put("composition_id", ""); //update association in database
                    
                    int numRowsAffected = sResolver.update(uri, values, null, null); //write updated values
                    
                    // Any count other than one throws before the composition row is deleted.
                    if (numRowsAffected != 1)
                    {
                    	//update did not affect exactly one function input
                        throw new IllegalArgumentException("deleteCompositionAndAllOfItsFunctionInputs somehow updated multiple (="+ numRowsAffected + ")DBFunctionInputs at once -> check why");
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        
        //delete composition from database
        Uri compositionUri = DbProvider.generateUriForCompositionWithId(id);
        
        // Only the composition row is removed here; its component rows are not deleted.
        int numrowsdeleted = sResolver.delete(compositionUri, null, null);
        
        if (numrowsdeleted != 1)
        {
            throw new IllegalStateException("deleteCompositionAndAllOfItsFunctionInputs somehow did NOT delete 1 object but " + numrowsdeleted + "!!! id=" + id + " -> check why");
        }
        
    }

	
    /**
     * returns the number of sample gas compositions currently in the database
     * @return number of sample gas compositions currently in the database
     */
    public static int getNumberOfSampleGasCompositions()
    {
        int num;
        // Counts rows whose is_sample is 1.
        Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, new String[] { DbComposition.COLUMN_ID }, DbComposition.COLUMN_SAMPLE + " = ?", new String[] { String.valueOf(1) }, null);	//get all compositions where the sample-boolean is equal to '1' (true)
        num = cursor.getCount();
        cursor.close();
        return num;
    }
    
    
    /**
     * delete all sample gas compositions from the database
     * @return the number of sample gas compositions that were deleted from the database
     */
    public static int deleteAllSampleGasCompositions()
    {
        // Removes only composition rows; component rows that point at them remain.
        return sResolver.delete(DbProvider.COMPOSITION_URI, DbComposition.COLUMN_SAMPLE + " = ?", new String[] { String.valueOf(1) });
    }

	
    /**
     * writes the passed FXCompositionData object to the database as a sample gas composition, together with its components
     * @param FXCompositionData object to be written to database
     */
    public static void insertSampleGasComposition(FXCompositionData data)
    {
        //set up ContentValues object for initial insertion of the FXCompositionData object to the database
    	ContentValues values = new ContentValues();
        values.put(DbComposition.COLUMN_NAME, data.getName());
        values.put(DbComposition.COLUMN_TYPE, data.getType());
        values.put(DbComposition.COLUMN_UNNAMED, 0); // these objects must always be named!
        values.put(DbComposition.COLUMN_SAMPLE, 1); // 1 means they are sample gas compositions

        if (data.getName().equals("Default"))		// default composition
            {
            values.put(DbComposition.COLUMN_IS_DEFAULT, 1);
            }
        else
            {
            values.put(DbComposition.COLUMN_IS_DEFAULT, 0);
            }
        
        // The row is inserted first because the component rows need its id, then it is updated
        // with the component list.
        Uri compositionUri = sResolver.insert(DbProvider.COMPOSITION_URI, values);
        long cdataId = Long.parseLong(compositionUri.getLastPathSegment());
        
        //the component ids written are determined from the FXCompositionData object's FXComponentData (which are all saved to database)
        values.put(DbComposition.COLUMN_COMPONENTS, getComponentIds(data, cdataId));

        //update the inserted composition with its component ids
        int numRowsUpdated = sResolver.update(DbProvider.generateUriForCompositionWithId(cdataId), values, null, null);
        if (numRowsUpdated != 1)
            {
            throw new IllegalStateException("insertSampleGasComposition should affect exactly 1 row (currently " + numRowsUpdated + ") check this");
            }
    }


    /**
     * returns a comma-delimited list of component ids of the passed FXCompositionData object (note that its FXComponentData objects will be saved to database as well)
     * @param cdata
     * @param cdataId (id of the FXCompositionData object in the database)
     * @return the comma-delimited list of component ids
     */
    private static String getComponentIds(FXCompositionData cdata, long cdataId)
    {
        StringBuilder componentids = new StringBuilder();
        
        // add all FXComponentData to the DB and get their ids.
        List<FXComponentData> components = cdata.getComponents();
        // Saving is a side effect: each component gets a new row, and its id is appended in list
        // order, e.g. "12,13". An empty list gives "".
        for (FXComponentData component : components)
            {
            int compIndex = component.getIndex();
            double compValue = component.getValue();
            long componentId = addComponentData(compIndex, compValue, cdataId);

            // if this is not the first item in the list, separate the
            // previous item with a comma
            if (componentids.length() > 0)
                {
                componentids.append(SEPERATOR);
                }
            componentids.append(componentId);
            }
        return componentids.toString();
    }
    
    
    /**
     * retrieves the number of custom-saved compositions from the database
     * @param _type
     * @return the number of compositions
     */
    public static int getNumberOfNamedCompositions(String _type)
    {
        int num = 0;
        // Unlike loadNamedCompositions, this count does not exclude rows flagged unnamed.
        Cursor cursor = sResolver.query(DbProvider.COMPOSITION_URI, new String[] { DbComposition.COLUMN_ID }, DbComposition.COLUMN_NAME + " != ? AND (" + DbComposition.COLUMN_TYPE + " LIKE ?)", new String[] { "", _type }, null);
        if (cursor != null)
        {
            num = cursor.getCount();
            cursor.close();
        }
        return num;
    }
}
