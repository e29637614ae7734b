/*
 * Converts between numbers and strings with a fixed decimal separator through two lazily created
 * shared instances: raw() uses '.', and display() uses the default locale's separator. Each
 * instance builds its DecimalFormat objects once in the constructor; the formatting overloads pick
 * one by digit count and build a new one for other counts. The static helpers swap separators in
 * strings between raw and display form, but only for unit ids that FXLibrary reports as numerical.
 */
package com.nordator.flowxpert.utils;

import com.nordator.flowxpert.jni.FXLibrary;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class FXNumberFormatter
{

    static private FXNumberFormatter sRawInstance;
    static private FXNumberFormatter sDisplayInstance;

    static public FXNumberFormatter raw()
    {
        if (sRawInstance == null)
            sRawInstance = new FXNumberFormatter('.');

        return sRawInstance;
    }

    static public FXNumberFormatter display()
    {
        if (sDisplayInstance == null)
        {
            // The separator is read only on the first call, so a later change of default locale
            // does not reach the cached instance.
            DecimalFormatSymbols format = new DecimalFormatSymbols(Locale.getDefault());
            sDisplayInstance = new FXNumberFormatter(format.getDecimalSeparator());
        }
        return sDisplayInstance;
    }

    private NumberFormat _doubleFormatter;
    private NumberFormat _intFormatter;
    private NumberFormat _doubleFormatterDecPlaces4;

    private NumberFormat _doubleFormatterSignificantDigits7;
    private NumberFormat _doubleFormatterSignificantDigits14;

    private char _decimalSeparator;

    private FXNumberFormatter(char seperator)
    {
        _decimalSeparator = seperator;
        _doubleFormatter = createNumberFormatter();

        _intFormatter = createNumberFormatter();
        _intFormatter.setParseIntegerOnly(true);

        _doubleFormatterDecPlaces4 = createNumberFormatterWithDecimalPlaces(4);

        _doubleFormatterSignificantDigits7  = createNumberFormatterWithSignificantDigits(7);
        _doubleFormatterSignificantDigits14 = createNumberFormatterWithSignificantDigits(14);
    }

    private NumberFormat createNumberFormatter()
    {
        // Up to seven fraction digits, no padding zeros and no grouping: 2.5 formats as "2.5" and
        // 1234567.0 as "1234567". Other symbols, such as the minus sign, still come from the
        // default locale.
        DecimalFormat formatter = new DecimalFormat("#.#######");

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator(_decimalSeparator);
        formatter.setGroupingUsed(false);
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setParseIntegerOnly(false);
        return formatter;
    }

    private NumberFormat createNumberFormatterWithDecimalPlaces(int decimals)
    {
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator(_decimalSeparator);
        formatter.setGroupingUsed(false);
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setDecimalSeparatorAlwaysShown(true);
        // Raising the minimum above the default maximum also raises the maximum, so with 4 every
        // value gets exactly four fraction digits: 1.5 becomes "1.5000" in the raw instance.
        formatter.setMinimumFractionDigits(decimals);

        return formatter;
    }


    private NumberFormat createNumberFormatterWithSignificantDigits(int significantDigits)
    {
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator(_decimalSeparator);
        formatter.setGroupingUsed(false);
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setDecimalSeparatorAlwaysShown(true);
        // The count is applied as a number of fraction digits, just as in
        // createNumberFormatterWithDecimalPlaces; stringFromNumber(Number, int) converts a
        // significance into that count before calling here.
        formatter.setMinimumFractionDigits(significantDigits);

        return formatter;
    }

    private NumberFormat doubleFormatterWithSignificantDigits(int significantDigits)
    {
        NumberFormat format;

        // Counts 7 and 14 reuse the formatters built in the constructor; any other count builds a
        // new formatter on every call.
        switch (significantDigits)
        {
            case 7:
                format = _doubleFormatterSignificantDigits7;
                break;
            case 14:
                format = _doubleFormatterSignificantDigits14;
                break;
            default:
                format = createNumberFormatterWithSignificantDigits(significantDigits);
        }

        return format;
    }

    private NumberFormat doubleFormatterWithDecimalPlaces(int numdecimals)
    {
        return (numdecimals == 4 ? _doubleFormatterDecPlaces4 : createNumberFormatterWithDecimalPlaces(numdecimals));
    }

    public Number numberFromString(String _val)
    {
        try
        {
            // A string that fails Utils.validateStringAsNumber is never parsed; both that case and
            // a parse error return null, which doubleFromString replaces with its default.
            if (Utils.validateStringAsNumber(_val))
                return _doubleFormatter.parse(_val);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    public Number numberFromString(String _val, boolean allowFloats)
    {
        try
        {

            // Unlike the one-argument overload, this skips validation and throws on a parse error.
            // DecimalFormat.parse ignores trailing text, and the integer formatter stops at the
            // separator, so "1.5" gives 1.
            if (allowFloats)
                return _doubleFormatter.parse(_val);
            else
                return _intFormatter.parse(_val);

        } catch (ParseException e)
        {
            e.printStackTrace();
            throw new IllegalAccessError("numberFromString UNABLE TO PARSE VAL: " + _val + " TO A DOUBLE");
        }
    }

    public String stringFromNumber(Number value)
    {
        // Negative zero also compares equal, so -0.0 yields "0" rather than the "-0" the pattern
        // would give.
        if (value.doubleValue() == 0.0) return "0";
        return _doubleFormatter.format(value);
    }

    public String stringFromNumber(Number _val, int significance)
    {

        int rest = significance;

        try
        {
            int integer = _val.intValue();
            String intstr = String.valueOf(integer);
            // The fraction digits are what remains after the integer part: 123.456 with
            // significance 7 gives "123", which is three characters, so four fraction digits and
            // "123.4560". A minus sign counts toward the length.
            rest = significance - intstr.length();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        NumberFormat numberFormatter = doubleFormatterWithSignificantDigits(rest);
        return numberFormatter.format(_val.doubleValue());

    }

    /**
     * @param trimdecimals numerical filter for removing unwanted decimals
     * @return formatted String value
     */

    public String stringFromNumber(Number val, int decimals, boolean trimdecimals)
    {
        NumberFormat format = doubleFormatterWithDecimalPlaces(decimals);
        String value = format.format(val);
        if (trimdecimals)
        {
            // Trailing zeros are removed, then any separator left at the end. With 4 decimals, 2.5
            // goes from "2.5000" to "2.5", and 3.0 from "3.0000" to "3". Because the separator is
            // always shown, the zero loop stops at it and never eats integer zeros: 10.0 gives
            // "10".
            int trimIndex = value.length() - 1;

            // trim all decimal zeros
            while (value.charAt(trimIndex) == '0')
            {
                trimIndex--;
            }
            // drop a trailing decimal separator as well
            if (value.charAt(trimIndex) == '.' || value.charAt(trimIndex) == ',')
            {
                trimIndex--;
            }
            // Cuts only when something was removed, so a value with no trailing zeros is returned
            // unchanged.
            if (trimIndex < value.length() - 1)
            {
                value = value.substring(0, trimIndex + 1);
            }
        }
        return value;
    }

    public String stringFromDouble(double _val)
    {
        return stringFromNumber(_val);
    }

    public String stringFromDouble(double _val, int _decimals)
    {
        return stringFromNumber(_val, _decimals, false);
    }

    public String stringFromDouble(double _val, int _decimals, boolean _trim)
    {
        return stringFromNumber(_val, _decimals, _trim);
    }

    public double doubleFromString(String _val)
    {
        return doubleFromString(_val, 0.0);
    }

    public double doubleFromString(String _val, double _def)
    {
        Number num = numberFromString(_val);
        return (num != null ? num.doubleValue() : _def);
    }

    /*
     * strings conversion
     */

    static public String rawStringFromDisplayString(String string)
    {
        return rawStringFromDisplayString(string, FXLibrary.FXUnitIdType.FXNumUnitId.getVal());
    }

    static public String rawStringFromDisplayString(String string, int unitID)
    {
        // Each comma becomes the raw '.', so "1,5" becomes "1.5"; a null string or a non-numerical
        // unit type is returned unchanged.
        return (string != null && FXLibrary.get().isNumericalUnitType(unitID) ? string.replace(',', FXNumberFormatter.raw()._decimalSeparator) : string);
    }

    static public String displayStringFromRawString(String string)
    {
        return displayStringFromRawString(string, FXLibrary.FXUnitIdType.FXNumUnitId.getVal());
    }

    static public String displayStringFromRawString(String string, int unitID)
    {
        // Each raw '.' becomes the display separator, so "1.5" becomes "1,5" when the default
        // locale uses a comma; with a '.' locale the string stays the same.
        return (string != null && FXLibrary.get().isNumericalUnitType(unitID) ? string.replace(FXNumberFormatter.raw()._decimalSeparator, FXNumberFormatter.display()._decimalSeparator) : string);
    }

    static public String displayRawStringFromString(String string, int unitID)
    {
        // Makes the same comma-to-'.' replacement as rawStringFromDisplayString for the given unit
        // id.
        return (string != null && FXLibrary.get().isNumericalUnitType(unitID) ? string.replace(',', FXNumberFormatter.raw()._decimalSeparator) : string);
    }

}
