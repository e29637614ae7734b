/*
 * Holds a named, described and tagged list of FXFunction entries and derives new views of it: runs
 * of equal short names collapsed, subsets by meta tag or query, per-category groups, and lookup by
 * full name. The grouped and deduplicated views are new FXFunctions that share the same FXFunction
 * objects. Instances cross Android component boundaries as a Parcelable and order among each other
 * by name through compareTo, which is how category groups get sorted.
 */
package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FXFunctions implements Parcelable, Comparable<FXFunctions>
{
    private static final String TAG = FXFunctions.class.getSimpleName();

    private List<FXFunction> mFunctions;
    private String mName;
    private String mDescription;
    private String mTag;

    public FXFunctions()
    {
        mFunctions = new ArrayList<FXFunction>();
        mName = "All Functions";
        mDescription = "All Flow-Xpert functions";
        mTag = "Units";
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes through either reference
     * show in both; the tag starts empty, unlike the default constructor's.
     */
    public FXFunctions(String name, String desc, List<FXFunction> funcs)
    {
        mName = name;
        mDescription = desc;
        mFunctions = funcs;
        mTag = "";
    }

    /**
     * Reads name, description, tag and then the typed list, which must stay in the exact order
     * writeToParcel writes them or the fields get swapped.
     */
    public FXFunctions(Parcel in)
    {
        mName = in.readString();
        mDescription = in.readString();
        mTag = in.readString();
        mFunctions = new ArrayList<FXFunction>();
        in.readTypedList(mFunctions, FXFunction.CREATOR);
    }

    public void addFunction(String _prefix, String _name, String _short, String _cat, String _desc, String _meta)
    {
        FXFunction function = new FXFunction(_prefix, _name, _short, _cat, _desc, _meta);
        mFunctions.add(function);
    }

    /**
     * Returns the live internal list; it is sorted only if sortFunctions ran earlier, and changes
     * made to it alter this collection.
     */
    public List<FXFunction> getFunctions()
    {
        Log.d(TAG, "retrieve all (sorted) Functions");
        return mFunctions;
    }

    /**
     * Collapses only adjacent entries whose short names match ignoring case, so every duplicate is
     * caught only when equal names sit next to each other. In each run the first entry is kept
     * unless a later one carries includeTag, which then takes its slot. Example: short names A, a
     * (tagged), B give [a, B].
     */
    public FXFunctions functionsWithoutDuplicates(String includeTag,String name, String description)
    {
        List<FXFunction> funcs = new ArrayList<FXFunction>();
        String lastName = "";
        for(FXFunction func: mFunctions) {

            Log.d(TAG," "+func.getFullName());

            if ( func.getShortName().equalsIgnoreCase(lastName) ) {

                if ( func.hasMetaTag(includeTag) ) {
                    // If several entries in one run carry the tag, the last one wins.
                    funcs.set(funcs.size()-1,func);
                }

            } else {

                funcs.add(func);

            }

            lastName = func.getShortName();
        }

        return new FXFunctions(name,description,funcs);
    }

    public void setFunctions(List<FXFunction> functions)
    {
        mFunctions = functions;
    }

    public int getFunctionCount()
    {
        return mFunctions.size();
    }

    public void setName(String _name)
    {
        mName = _name;
    }

    public String getName()
    {
        return mName;
    }

    public void setDescription(String _desc)
    {
        mDescription = _desc;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setTag(String _tag)
    {
        mTag = _tag;
    }

    public String getTag()
    {
        return mTag;
    }

    public void sortFunctions()
    {
        Log.d(TAG, "sort Functions");
        Collections.sort(mFunctions);
    }


    public List<FXFunction> getFunctionsWithMetaTag(FXFunctionMetaTag tag)
    {
        List<FXFunction> subFunctions = new ArrayList<FXFunction>();
        for(FXFunction function: mFunctions)
        {
            if (function.hasMetaTag(tag.getName()))
            {
                subFunctions.add(function);
            }
        }
        return subFunctions;
    }

    /**
     * Groups by the exact category string (case matters, as a HashMap key), sorts each group, and
     * wraps it as an FXFunctions named after its category with an empty description; the outer
     * list is then sorted by those names. Example: categories Flow, Gas, Flow give Flow with two
     * entries, then Gas with one.
     */
    public List<FXFunctions> splitIntoCategories()
    {
        Map<String, List<FXFunction>> dict = new HashMap<String, List<FXFunction>>();

        for(FXFunction func : mFunctions)
        {
            List<FXFunction> array = dict.get(func.getCategory());

            if(array == null)
            {
                array = new ArrayList<FXFunction>();
                dict.put(func.getCategory(), array);
            }

            array.add(func);
        }


        List<FXFunctions> array = new ArrayList<FXFunctions>();

        for(String key : dict.keySet())
        {
            List<FXFunction> functions = dict.get(key);
            Collections.sort(functions);
            array.add(new FXFunctions(key, "", functions));
        }

        Collections.sort(array);

        return array;
    }

    /**
     * Compares every category with the first one ignoring case; on an empty list get(0) throws
     * IndexOutOfBoundsException.
     */
    public boolean hasMultipleCategories()
    {
        String category = mFunctions.get(0).getCategory();

        for(FXFunction func : mFunctions)
        {
            if(!func.getCategory().equalsIgnoreCase(category))
            {
                return true;
            }
        }

        return false;
    }

    //region parcelable stuff
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mTag);
        dest.writeTypedList(mFunctions);
    }

    public static final Parcelable.Creator<FXFunctions> CREATOR = new Parcelable.Creator<FXFunctions>()
    {

        @Override
        public FXFunctions createFromParcel(Parcel in)
        {
            return new FXFunctions(in);
        }

        @Override
        public FXFunctions[] newArray(int size)
        {
            return new FXFunctions[size];
        }

    };

    @Override
    public int compareTo(FXFunctions another)
    {
        // Orders by name with case-sensitive String comparison, so Z sorts before a.
        return mName.compareTo(another.mName);
    }
    //endregion


    public List<FXFunction> filter(String query)
    {
        List<FXFunction> filter = new ArrayList<FXFunction>();
        for(FXFunction function: mFunctions)
        {
            if (function.matchQuery(query))
            {
                filter.add(function);
            }
        }
        return filter;
    }


    /**
     * Returns the first entry whose full name equals the argument exactly, case included, or null
     * when none does.
     */
    public FXFunction findFunctionWithFullName(String fullname)
    {
        for(FXFunction function: mFunctions)
        {
            if (function.getFullName().equals(fullname))
            {
                return function;
            }
        }
        return null;
    }
}
