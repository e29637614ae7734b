/*
 * Groups the FXUnit entries of one unit type; the constructor ignores its arguments, so the unit
 * list is the only state.
 */
package com.nordator.flowxpert.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * UnitType of Flow-Xpert
 */
public class FXUnitType
{

    // all the units of this type
    private List<FXUnit> mItems = new ArrayList<FXUnit>();

    public FXUnitType(int _unitId,String _name,String _text)
    {
    }

    public void setUnits(List<FXUnit> items)
    {
        mItems = items;
    }

    /**
     * Returns the live list, so callers may add units to it directly.
     */
    public List<FXUnit> getUnitItems()
    {
        return mItems;
    }

    public List<CharSequence> getUnitItemsAsCharList()
    {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (FXUnit unit : mItems)
        {
            list.add(unit.getText());
        }

        return list;
    }

}
