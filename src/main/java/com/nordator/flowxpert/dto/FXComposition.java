package com.nordator.flowxpert.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.nordator.flowxpert.utils.FXNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Component catalogue for a composition type. It pairs each FXComponent with FXComponentData of
 * the same index to build display strings.
 */
public class FXComposition implements Parcelable
{
  private static final String TAG = FXComposition.class.getSimpleName();

	private List<FXComponent>mComponents;
	private String mType;

	public FXComposition()  {
	  Log.d(TAG, "FXComposition constructor");
		mType = "gas";
		
		if (mComponents == null) {
			mComponents = new ArrayList<FXComponent>();
		}
	}
	
	/**
	 * The type string is read before the list, matching the order in writeToParcel.
	 */
	private FXComposition(Parcel in) {
    mType = in.readString();
    mComponents = new ArrayList<FXComponent>();
    in.readTypedList(mComponents, FXComponent.CREATOR);
  }
    
    public void addComponent(int _componentIndex, String _componentName, String _componentSymbol, String _componentFormula) {
        mComponents.add(new FXComponent(_componentIndex, _componentName, _componentSymbol, _componentFormula));
    }

    /**
     * Returns the number of components in the composition
     *
     * @return The number of components
     */
    public int getComponentsCount() {
        return (mComponents == null ? 0 : mComponents.size());
    }

    /**
     * Returns the component at the specified index
     *
     * @param index The desired component's index
     * @return The component at the index, or null if out of bounds
     */
    public FXComponent getComponent(int index) {
        if (mComponents == null || index < 0 || index >= mComponents.size()) {
            return null;
        }
        return mComponents.get(index);
    }

    /**
     * Gets the composition's type.
     *
     * @return The composition's type
     */
    public String getType() {
        return mType;
    }

		public void setType(String _type)	{
        mType = _type;
    }

    /**
     * Makes a display string for the composition's components based on the passed data. Only
     * components with non-zero percentages will be included.
     *
     * @param data The composition's data to be formatted.
     */
    public String displayStringFromData(FXCompositionData data) {
        // Output follows this composition's component order, not the data order. Each data entry
        // with a matching index and a value other than exactly 0.0 adds "symbol value%", and
        // entries are joined by ", ". All-zero data gives an empty string, and an index duplicated
        // in the data appears twice.
        StringBuilder result = new StringBuilder();
        for (FXComponent component : mComponents) {
            for (FXComponentData componentData : data.getComponents()) {
              if ((componentData.getIndex() == component.getIndex())  && (componentData.getValue() != 0.0)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(component.getSymbol());
                result.append(" ");

                result.append(FXNumberFormatter.displayStringFromRawString(component.stringFromDouble(componentData.getValue(), true)));
                result.append("%");
              }
            }
        }
        return result.toString();
    }

    /**
     * Makes a display string for the given composition data's total percentage.
     *
     * @param data The composition's data to be formatted.
     */
    public String displayStringFromDataTotal(FXCompositionData data)
    {
        // the first component model will know how to convert the total for the composition
        FXComponent component = mComponents.get(0);
        // Requires at least one component, because an empty list makes get(0) throw
        // IndexOutOfBoundsException. Trailing zeros are kept here, unlike in the per-component
        // strings.
        return FXNumberFormatter.displayStringFromRawString(component.stringFromDouble(calculateTotalForData(data), false));
    }

    /**
     * Calculates the total percentage for the given data.
     *
     * @param data The composition's data to be calculated.
     */
    public double calculateTotalForData(FXCompositionData data) {
        // Sums every data entry, including those with no matching component. A full mix of
        // fractions totals 1.0, which is formatted as 100.
        double total = 0.0;
        for (FXComponentData componentData : data.getComponents()) {
            total += componentData.getValue();
        }
        return total;
    }

  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mType);
    dest.writeTypedList(mComponents);
  }
  
  public static final Parcelable.Creator<FXComposition> CREATOR = new Parcelable.Creator<FXComposition>() {
    @Override
    public FXComposition createFromParcel(Parcel in) {
      return new FXComposition(in);
    }
    @Override
    public FXComposition[] newArray(int size) {
      return new FXComposition[size];
    }
  };
}
