package com.nordator.flowxpert.dto;

import android.util.Log;
import android.util.SparseArray;

import java.util.List;

/**
 * contains all units as a hierarchy of
 *  - unit types
 *    - units
 */
public class FXUnits
{
    private static final String TAG = FXUnits.class.getSimpleName();
    private SparseArray<FXUnit> mUnits;
    private SparseArray<FXUnitType> mUnitTypes;

    public FXUnits()
    {
        mUnits = new SparseArray<FXUnit>();
        mUnitTypes = new SparseArray<FXUnitType>();
    }



    /**
     * add a single unit with unittype if the unittype does not exist it will created
     */
    public void add(int unittypeid,String _unittypename,String _unittypetext,int unitid, String _unitname,String _unittext,String _unitdescription,double _factor,double _offset)
    {
        // Units with the same type id end up in one shared type. The type name and text only
        // matter when the type is first created.
        Log.d(TAG,"add UnitType");

        // retrieve unit type object
        FXUnitType unitType = mUnitTypes.get(unittypeid);

        // unittype does not exist, so create a new one
        if ( unitType == null )
        {
            // The new type becomes visible in mUnitTypes only through the put at the end.
            unitType = new FXUnitType(unittypeid,_unittypename,_unittypetext);
        }

        // retrieve unit item "array"
        List<FXUnit> items = unitType.getUnitItems();

        // create new unit
        FXUnit unit = new FXUnit(unitid,_unitname,_unittext,_unitdescription,_factor,_offset,unittypeid);

        // add unit to item "array"
        items.add(unit);

        // update items and add unit type
        unitType.setUnits(items);
        // Back-reference, so a unit can reach its sibling units.
        unit.setUnitType(unitType);

        // add unittype to "dictionary"
        mUnitTypes.put(unittypeid,unitType);
    }


    // create dictionary (well, sparse "Array"), containing all units for quick lookup
    public void createDictionaryWithAllUnitItems()
    {
        // Run this after every add call. Units added later stay unreachable through unitForId
        // until it runs again. If a unit id appears under two types, the one under the higher type
        // id wins.
        Log.d(TAG, "creating SparseArray for QuickLookup usage: mUnits.get(<FXUnit.getUnitId()>)");
        for(int i = 0; i<mUnitTypes.size();i++)
        {
            FXUnitType unitType = mUnitTypes.valueAt(i);
            for ( FXUnit unit : unitType.getUnitItems() )
            {
                mUnits.put(unit.getUnitId(), unit);
            }
        }
    }

    /**
     * @param unitId the unit id
     * @return the unique instance of the unit with unitId
     */
    public FXUnit unitForId(int unitId)
    {
        // Returns null for an unknown id, or when createDictionaryWithAllUnitItems has not run
        // yet.
        return mUnits.get(unitId);
    }

}
