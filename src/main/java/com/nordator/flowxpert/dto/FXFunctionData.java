/*
 * Mutable record of a function as stored in the database: its row id, raw name, chosen graph input
 * and output indexes, and the sets of its input and output data records. It is built either empty
 * from a raw name or from the current row of a cursor, in which case comma-separated id lists are
 * resolved one by one through Db.
 */
package com.nordator.flowxpert.dto;

import android.database.Cursor;
import android.util.Log;

import com.nordator.flowxpert.db.Db;

import java.util.HashSet;
import java.util.Set;

public class FXFunctionData {
	
	private static final String TAG = FXFunctionData.class.getSimpleName();
	
	// needed for internal references.
	private long dbId;
	private String name;
	private int graphInput;
	private int graphOutput;
	
	/**
	 * Hash sets keep no order and drop entries that are equal by the elements' equals and
	 * hashCode.
	 */
	private Set<FXFunctionInputData> inputs;
	private Set<FXFunctionOutputData> outputs;
	
	public FXFunctionData(String _rawname) {
		// -1 marks an object that has no database row yet and no graph input or output chosen.
		dbId = -1;
		name = _rawname;
		graphInput = -1;
		graphOutput = -1;
		inputs = new HashSet<FXFunctionInputData>();
		outputs = new HashSet<FXFunctionOutputData>();
	}
	
	public FXFunctionData (Cursor aCursor) throws IllegalArgumentException 
	{
		if (aCursor == null) {
			throw new IllegalArgumentException("FXFunctionData constructor called with null cursor");
		}
		
		if (aCursor.isClosed()) {
			throw new IllegalArgumentException("FXFunctionData constructor called with closed cursor");
		}
				
		// The cursor must sit on a row; getColumnIndexOrThrow throws IllegalArgumentException if a
		// column is missing.
		this.dbId = aCursor.getLong(aCursor.getColumnIndexOrThrow("_id"));
		this.name = aCursor.getString(aCursor.getColumnIndexOrThrow("rawname"));
		
		this.graphInput = aCursor.getInt(aCursor.getColumnIndexOrThrow("graph_input"));
		this.graphOutput = aCursor.getInt(aCursor.getColumnIndexOrThrow("graph_output"));
		
		this.inputs = new HashSet<FXFunctionInputData>();
		String inputIds = aCursor.getString(aCursor.getColumnIndexOrThrow("input_ids"));
		if (inputIds != null && inputIds.length() > 0) {
			// The list must be plain digits and commas: "3,7" loads inputs 3 and 7, while "3, 7"
			// makes Long.parseLong throw NumberFormatException. Any id that Db cannot resolve
			// aborts the whole constructor with IllegalArgumentException.
			String[] arr = inputIds.split(",");
			for (String inputId : arr) {
				long id = Long.parseLong(inputId);
				FXFunctionInputData input = Db.getFunctionInputData(id);
				if (input != null) {
					this.inputs.add(input);
				} else {
					throw new IllegalArgumentException("Unable to FXFunctionInputData with id:"+id);
				}
			}
		}
		
		this.outputs = new HashSet<FXFunctionOutputData>();
		String outputIds = aCursor.getString(aCursor.getColumnIndexOrThrow("output_ids"));
		if (outputIds != null && outputIds.length() > 0) {
			String[] arr = outputIds.split(",");
			for (String outputId : arr) {
				long id = Long.parseLong(outputId);
				FXFunctionOutputData output = Db.getFunctionOutputData(id);
				if (output != null) {
					this.outputs.add(output);
				} else {
					throw new IllegalArgumentException("Unable to FXFunctionOutputData with id:"+id);
				}
			}
		}
	}

	public void addInputsObject( FXFunctionInputData _input )
	{
		// The log line calls toString() on the argument, so a null argument throws
		// NullPointerException before anything is added.
		Log.d(TAG, "addInputsObject to FXFunctionData:"+_input.toString());
		if (this.inputs == null) {
			this.inputs = new HashSet<FXFunctionInputData>();
		}
		inputs.add( _input );
	}
	public Set<FXFunctionInputData> getInputs() {
		return inputs;
	}
	
	public void addOutputsObject( FXFunctionOutputData _output )
	{
		Log.d(TAG, "addOutputsObject to FXFunctionData:"+_output.toString());
		if (this.outputs == null) {
			this.outputs = new HashSet<FXFunctionOutputData>();
		}
		outputs.add( _output );
	}
	public Set<FXFunctionOutputData> getOutputs() {
		return outputs;
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long id) {
		this.dbId = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public int getGraphInput() {
		return graphInput;
	}

	public void setGraphInput(int i) {
		this.graphInput = i;
	}

	public int getGraphOutput() {
		return graphOutput;
	}

	public void setGraphOutput(int i) {
		this.graphOutput = i;
	}
}
