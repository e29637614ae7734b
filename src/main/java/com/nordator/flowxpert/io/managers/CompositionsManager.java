/*
 * Lazily created singleton, fixed to the "GAS" type, that fronts the Db calls for compositions. It
 * caches the named-composition list in mCompositions. Rename, save and delete set that cache to
 * null, so the next loadNamedCompositions queries Db again. New compositions copy index/value
 * pairs from a template and take the id Db assigns. The default composition is read from Db on
 * each call, with a fallback built from the library's sample data.
 */
package com.nordator.flowxpert.io.managers;

import android.util.Log;

import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.Utils;

import java.util.List;
import java.util.Locale;

public final class CompositionsManager {

	private static final String TAG = CompositionsManager.class.getSimpleName();
	/**
	 * Stamped on every composition created here and used as the filter for Db loads; get() always
	 * sets it to "GAS".
	 */
	private String mDefaultType;
	private FXCompositionData mDefaultComposition;
	/**
	 * Null means the cache is stale and must be reloaded.
	 */
	private List<FXCompositionData> mCompositions;

	private static CompositionsManager sInstance;

	private CompositionsManager(String _defaultType) {
		this.mDefaultType = _defaultType;
		mCompositions = Db.loadNamedCompositions(_defaultType);
	}

	/**
	 * The first call builds the instance, and the constructor loads the named compositions from Db
	 * right away.
	 */
	public static CompositionsManager get() {
		if (sInstance == null)
			sInstance = new CompositionsManager("GAS");
		return sInstance;
	}

	public FXCompositionData loadCompositionForName(String _name) {
		return Db.loadCompositionForName(_name, mDefaultType);
	}

	/**
	 * Renames a composition in place and returns the same object.
	 */
	public FXCompositionData renameComposition(FXCompositionData oldData, String name) {
		// Drops the cached list so the new name shows up on the next loadNamedCompositions.
		mCompositions = null;
		oldData.setName(name);
		// The returned id is only logged, never compared with the original.
		long id = Db.updateCompositionName(oldData.getDbId(), name);
		Log.d(TAG, "renameComposition name:" + name + " id:" + id);
		return oldData;
	}

	public FXCompositionData saveComposition(FXCompositionData template, String name) {
		mCompositions = null;
		// We will return a compositiondata with a new Id for the composition
		// but without database components
		FXCompositionData compositionData = new FXCompositionData();
		compositionData.setType(mDefaultType);
		compositionData.setName(name);

		// A null template yields a composition with no components.
		if (template != null) {
			for (FXComponentData oldComponentData : template.getComponents()) {
				// By creating local data objects we can release the old
				// component data
				FXComponentData newComponentData = new FXComponentData();
				newComponentData.setIndex(oldComponentData.getIndex());
				newComponentData.setValue(oldComponentData.getValue());
				compositionData.addComponentsObject(newComponentData);
			}
		}

		// Only the returned copy receives the new id; the template is left untouched.
		long savedId = Db.saveCompositionData(compositionData);
		compositionData.setDbId(savedId);
		return compositionData;
	}

	public FXCompositionData createUnnamedComposition(FXCompositionData template) {
		return saveComposition(template, "Unnamed Composition");
	}

	public FXCompositionData createComposition(FXCompositionData template) {
		// Goes through get(), which is this same singleton once it exists.
		return saveComposition(template, get().generateUniqueCompositionName());
	}

	public FXCompositionData getDefaultComposition() {
		// Db is queried on every call, and the stored field is overwritten each time.
		this.mDefaultComposition = Db.getDefaultComposition();
		if (this.mDefaultComposition == null)
			this.mDefaultComposition =
					createCompositionFromSampleData(FXLibrary.get().defaultComposition(), "Default");
		return this.mDefaultComposition;
	}

	private FXCompositionData createCompositionFromSampleData(FXCompositionData aSampleData,
			String aName) {
		// by our conventions the last index corresponds the total molar flow
		// rate -- all the rest correspond to ratios of components
		FXCompositionData compositionData = new FXCompositionData();
		compositionData.setType(mDefaultType);
		compositionData.setName(aName);
		// Indices are renumbered from position, 0 to count-1, instead of being copied from the
		// sample.
		for (int index = 0; index < aSampleData.getComponentsCount(); ++index) {
			FXComponentData newComponentData = new FXComponentData();
			newComponentData.setIndex(index);
			newComponentData.setValue(aSampleData.getComponent(index).getValue());
			compositionData.addComponentsObject(newComponentData);
		}
		return compositionData;
	}

	/**
	 * The argument is used only when the cache is null; otherwise the cached list is returned
	 * whatever type is passed.
	 */
	public List<FXCompositionData> loadNamedCompositions(String _defaultType) {
		if (mCompositions == null)
			this.mCompositions = Db.loadNamedCompositions(_defaultType);
		return this.mCompositions;
	}

	public void save() {
		Log.d(TAG, "TOOD: save FXCompositionDataContext");
	}

	public FXComponentData addComponentToComposition(FXCompositionData compositionData, int aIndex,
			double aValue) {
		FXComponentData componentData = new FXComponentData();
		componentData.setIndex(aIndex);
		componentData.setValue(aValue);
		compositionData.addComponentsObject(componentData);
		// Persists the whole composition, but the returned id is discarded and mCompositions is
		// left unchanged.
		Db.saveCompositionData(compositionData);

		return componentData;
	}

	public void deleteComposition(FXCompositionData compositionData) {
		mCompositions = null;
		Db.deleteCompositionAndAllOfItsFunctionInputs(compositionData);
	}

	/**
	 * If Utils.capitalize gives "Gas", the first free name is "New Gas Composition", then "New Gas
	 * Composition 2", "… 3", and so on.
	 */
	public String generateUniqueCompositionName() {
		String typeName = Utils.capitalize(mDefaultType);

		String uniqueName = String.format(Locale.ENGLISH, "New %s Composition", typeName);

		int index = 1;
		// Each probe is a separate Db lookup. Because index starts at 1 and is pre-incremented,
		// the first numbered suffix is 2.
		while (loadCompositionForName(uniqueName) != null) {
			uniqueName = String.format(Locale.ENGLISH, "New %s Composition %d", typeName, ++index);
		}
		return uniqueName;
	}

	public void updateComposition(FXCompositionData cdata) {
		StringBuilder componentids = new StringBuilder();
		// Each component is written as a new row; the ids are joined with commas, for example
		// "12,13,14", and that string is handed to updateComposition.
		for (FXComponentData componentData : cdata.getComponents()) {
			long compId =
					Db.addComponentData(componentData.getIndex(), componentData.getValue(),
							cdata.getDbId());

			if (componentids.length() > 0) {
				componentids.append(",");
			}
			componentids.append(compId);
		}

		long updatedId =
				Db.updateComposition(cdata.getDbId(), cdata.getName(), cdata.getType(),
						componentids.toString());
		// Fails loudly if Db reports an id other than the one being updated.
		if (updatedId != cdata.getDbId()) {
			throw new IllegalArgumentException(
					TAG
							+ ":: Updated database object but the modified object has a different id than the original... Check this behaviour");
		}
	}

}
