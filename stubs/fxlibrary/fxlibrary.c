/*
 * Stand-in for the maker's native FXLibrary (libFXLibrary.so), which can't be had.
 *
 * A small working replacement behind the 18 natives of com.nordator.flowxpert.jni.FXLibrary:
 * a few unit types with real conversion factors, a status and a reference-conditions enumeration,
 * meta tags, three gas functions in a metric and a customary variant, the 22-component gas
 * catalogue with a default and sample compositions, and a test-suite runner for its own plain
 * test file format. Every result is computed from the inputs it is given.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DTO "com/nordator/flowxpert/dto/"

/* Data types, as FXLibrary.FXUnitIdType: full ids and their low-byte (ordinal) forms. */
#define DT_BASE 0x01002400
#define DT_NONE (DT_BASE + 0)
#define DT_BOOL (DT_BASE + 4)
/* Unit types are 0x010100TT and their items 0x0101TTKK; enumerations likewise under 0x0102. */
#define UNIT_SPACE 0x01010000
#define ENUM_SPACE 0x01020000

enum { ID_DATATYPE = 0, ID_UNITITEM = 1, ID_UNITTYPE = 2, ID_ENUMITEM = 3, ID_ENUMTYPE = 4, ID_UNKNOWN = -1 };

enum { T_PRESSURE = 1, T_TEMPERATURE, T_DENSITY, T_MOLAR, T_DIMENSIONLESS };
#define UTYPE(t) (UNIT_SPACE + (t))
#define UNIT(t, k) (UNIT_SPACE + ((t) << 8) + (k))
#define U_PA UNIT(T_PRESSURE, 1)
#define U_KPA UNIT(T_PRESSURE, 2)
#define U_BAR UNIT(T_PRESSURE, 3)
#define U_PSI UNIT(T_PRESSURE, 4)
#define U_K UNIT(T_TEMPERATURE, 1)
#define U_DEGC UNIT(T_TEMPERATURE, 2)
#define U_DEGF UNIT(T_TEMPERATURE, 3)
#define U_KGM3 UNIT(T_DENSITY, 1)
#define U_LBFT3 UNIT(T_DENSITY, 2)
#define U_KGKMOL UNIT(T_MOLAR, 1)
#define U_LBLBMOL UNIT(T_MOLAR, 2)
#define U_DIMLESS UNIT(T_DIMENSIONLESS, 1)
#define U_PERCENT UNIT(T_DIMENSIONLESS, 2)

#define E_STATUS (ENUM_SPACE + 1)
#define E_REFCOND (ENUM_SPACE + 2)

#define R_UNIVERSAL 8314.462618 /* J/(kmol K) */
#define M_AIR 28.9647
#define P_NORMAL 101325.0
#define COMPONENTS 22

typedef struct {
    int type;
    const char *type_name, *type_text;
    int metric, customary;
} UnitType;

static const UnitType UNIT_TYPES[] = {
    {UTYPE(T_PRESSURE), "pressure", "Pressure", U_BAR, U_PSI},
    {UTYPE(T_TEMPERATURE), "temperature", "Temperature", U_DEGC, U_DEGF},
    {UTYPE(T_DENSITY), "density", "Density", U_KGM3, U_LBFT3},
    {UTYPE(T_MOLAR), "molar_mass", "Molar mass", U_KGKMOL, U_LBLBMOL},
    {UTYPE(T_DIMENSIONLESS), "dimensionless", "Dimensionless", U_DIMLESS, U_DIMLESS},
};
#define N_UNIT_TYPES (int) (sizeof UNIT_TYPES / sizeof UNIT_TYPES[0])

/* base value = value * factor + offset */
typedef struct {
    int id;
    const char *name, *text, *description;
    double factor, offset;
} Unit;

static const Unit UNITS[] = {
    {U_PA, "Pa", "Pa", "Pascal", 1.0, 0.0},
    {U_KPA, "kPa", "kPa", "Kilopascal", 1e3, 0.0},
    {U_BAR, "bar", "bar", "Bar", 1e5, 0.0},
    {U_PSI, "psi", "psi", "Pound per square inch", 6894.757293168361, 0.0},
    {U_K, "K", "K", "Kelvin", 1.0, 0.0},
    {U_DEGC, "degC", "\xC2\xB0" "C", "Degree Celsius", 1.0, 273.15},
    {U_DEGF, "degF", "\xC2\xB0" "F", "Degree Fahrenheit", 5.0 / 9.0, 459.67 * 5.0 / 9.0},
    {U_KGM3, "kg/m3", "kg/m\xC2\xB3", "Kilogram per cubic metre", 1.0, 0.0},
    {U_LBFT3, "lb/ft3", "lb/ft\xC2\xB3", "Pound per cubic foot", 16.018463373960138, 0.0},
    {U_KGKMOL, "kg/kmol", "kg/kmol", "Kilogram per kilomole", 1.0, 0.0},
    {U_LBLBMOL, "lb/lbmol", "lb/lbmol", "Pound per pound-mole", 1.0, 0.0},
    {U_DIMLESS, "-", "-", "Dimensionless", 1.0, 0.0},
    {U_PERCENT, "%", "%", "Percent", 0.01, 0.0},
};
#define N_UNITS (int) (sizeof UNITS / sizeof UNITS[0])

typedef struct {
    int type;
    const char *type_name, *type_text;
    double value;
    const char *name, *text;
} EnumItem;

static const EnumItem ENUM_ITEMS[] = {
    {E_STATUS, "status", "Calculation status", 0, "OK", "OK"},
    {E_STATUS, "status", "Calculation status", 1, "RANGE", "Input out of range"},
    {E_STATUS, "status", "Calculation status", 2, "TOTAL", "Composition total not 100 %"},
    {E_REFCOND, "reference_conditions", "Reference conditions", 0, "NORMAL", "Normal (0 \xC2\xB0" "C)"},
    {E_REFCOND, "reference_conditions", "Reference conditions", 1, "STANDARD", "Standard (15 \xC2\xB0" "C)"},
    {E_REFCOND, "reference_conditions", "Reference conditions", 2, "US", "US standard (60 \xC2\xB0" "F)"},
    {DT_BOOL, "Bool", "Boolean", 0, "FALSE", "No"},
    {DT_BOOL, "Bool", "Boolean", 1, "TRUE", "Yes"},
};
#define N_ENUM_ITEMS (int) (sizeof ENUM_ITEMS / sizeof ENUM_ITEMS[0])
static const double REFERENCE_TEMPERATURE_K[] = {273.15, 288.15, (60.0 + 459.67) * 5.0 / 9.0};

typedef struct {
    const char *name, *text, *description, *category;
} MetaTag;

static const MetaTag META_TAGS[] = {
    {"density", "Density", "Density of natural gas", "Gas properties"},
    {"process", "Process", "Process conditions and gas state", "Gas properties"},
    {"pressure", "Pressure", "Pressure conversions", "Process values"},
    {"metric", "Metric", "Metric units", "Units"},
    {"customary", "Customary", "US customary units", "Units"},
};
#define N_META_TAGS (int) (sizeof META_TAGS / sizeof META_TAGS[0])

typedef struct {
    const char *name, *symbol, *formula;
    double molar_mass; /* kg/kmol */
} Component;

static const Component CATALOGUE[COMPONENTS] = {
    {"Methane", "C1", "CH4", 16.043},        {"Ethane", "C2", "C2H6", 30.070},
    {"Propane", "C3", "C3H8", 44.097},       {"i-Butane", "iC4", "C4H10", 58.123},
    {"n-Butane", "nC4", "C4H10", 58.123},    {"i-Pentane", "iC5", "C5H12", 72.150},
    {"n-Pentane", "nC5", "C5H12", 72.150},   {"n-Hexane", "nC6", "C6H14", 86.177},
    {"n-Heptane", "nC7", "C7H16", 100.204},  {"n-Octane", "nC8", "C8H18", 114.231},
    {"n-Nonane", "nC9", "C9H20", 128.258},   {"n-Decane", "nC10", "C10H22", 142.285},
    {"Nitrogen", "N2", "N2", 28.014},        {"Carbon dioxide", "CO2", "CO2", 44.009},
    {"Hydrogen sulfide", "H2S", "H2S", 34.076}, {"Water", "H2O", "H2O", 18.015},
    {"Hydrogen", "H2", "H2", 2.016},         {"Carbon monoxide", "CO", "CO", 28.010},
    {"Oxygen", "O2", "O2", 31.998},          {"Helium", "He", "He", 4.0026},
    {"Argon", "Ar", "Ar", 39.948},           {"Ethylene", "C2H4", "C2H4", 28.054},
};

typedef struct {
    const char *name;
    double fractions[COMPONENTS];
} Sample;

static const Sample DEFAULT_COMPOSITION = {"Default", {1.0}};
static const Sample SAMPLES[] = {
    {"North Sea Gas", {0.8362, 0.0755, 0.0245, 0.0040, 0.0055, 0.0012, 0.0010, 0.0006, 0, 0, 0, 0,
                       0.0076, 0.0439}},
    {"Groningen Gas", {0.8129, 0.0286, 0.0037, 0.0006, 0.0007, 0.0002, 0.0001, 0.0002, 0, 0, 0, 0,
                       0.1435, 0.0095}},
    {"Biogas", {0.6000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0100, 0.3850, 0.0010, 0, 0, 0, 0.0040}},
};
#define N_SAMPLES (int) (sizeof SAMPLES / sizeof SAMPLES[0])

enum { IN_NUMBER, IN_BOOL, IN_ENUM, IN_COMPOSITION };
enum { OUT_NUMBER, OUT_STATUS };

typedef struct {
    const char *raw, *display, *description;
    int kind, unit; /* metric unit; the customary variant takes its type's customary unit */
    int has_min;
    double min;
    int has_max;
    double max;
    const char *def; /* default in the metric unit, or NULL */
    int condition;   /* index of the switch that shows this input, or -1 */
} InputDef;

typedef struct {
    const char *raw, *display, *description;
    int kind, unit;
} OutputDef;

enum { CALC_GAS_DENSITY, CALC_REFERENCE_DENSITY, CALC_ABSOLUTE_PRESSURE };

typedef struct {
    const char *name, *short_name, *category, *description, *meta;
    int calc, n_in, n_out;
    InputDef in[5];
    OutputDef out[3];
} FunctionDef;

#define STATUS_OUTPUT {"status", "Status", "Calculation status", OUT_STATUS, E_STATUS}
#define COMPOSITION_INPUT {"composition", "Gas composition", "Mole fractions of the gas", IN_COMPOSITION, DT_NONE, 0, 0, 0, 0, NULL, -1}

static const FunctionDef FUNCTIONS[] = {
    {"GasDensity", "Gas density", "Density", "Density of a gas at operating conditions", "density,process",
     CALC_GAS_DENSITY, 5, 3,
     {{"pressure", "Pressure", "Absolute pressure", IN_NUMBER, U_BAR, 1, 0, 1, 1000, "1.01325", -1},
      {"temperature", "Temperature", "Gas temperature", IN_NUMBER, U_DEGC, 1, -273.15, 1, 1000, "15", -1},
      COMPOSITION_INPUT,
      {"real_gas", "Real gas", "Use a compressibility factor", IN_BOOL, DT_BOOL, 0, 0, 0, 0, NULL, -1},
      {"z_factor", "Compressibility factor", "Z of the real gas", IN_NUMBER, U_DIMLESS, 1, 0.01, 1, 2, "1", 3}},
     {{"density", "Density", "Density at operating conditions", OUT_NUMBER, U_KGM3},
      {"molar_mass", "Molar mass", "Molar mass of the gas", OUT_NUMBER, U_KGKMOL},
      STATUS_OUTPUT}},
    {"ReferenceDensity", "Reference density", "Density", "Density of a gas at reference conditions", "density",
     CALC_REFERENCE_DENSITY, 2, 3,
     {COMPOSITION_INPUT,
      {"reference", "Reference conditions", "Reference temperature at 1.01325 bar", IN_ENUM, E_REFCOND, 0, 0, 0, 0, "1", -1}},
     {{"reference_density", "Reference density", "Density at reference conditions", OUT_NUMBER, U_KGM3},
      {"relative_density", "Relative density", "Density relative to air", OUT_NUMBER, U_DIMLESS},
      STATUS_OUTPUT}},
    {"AbsolutePressure", "Absolute pressure", "Pressure", "Absolute pressure from gauge pressure", "pressure,process",
     CALC_ABSOLUTE_PRESSURE, 2, 2,
     {{"gauge_pressure", "Gauge pressure", "Pressure above atmosphere", IN_NUMBER, U_BAR, 1, -1.01325, 1, 1000, "0", -1},
      {"atmospheric_pressure", "Atmospheric pressure", "Local atmospheric pressure", IN_NUMBER, U_BAR, 1, 0.5, 1, 1.1, "1.01325", -1}},
     {{"absolute_pressure", "Absolute pressure", "Gauge plus atmospheric pressure", OUT_NUMBER, U_BAR},
      STATUS_OUTPUT}},
};
#define N_FUNCTIONS (int) (sizeof FUNCTIONS / sizeof FUNCTIONS[0])
#define METRIC_SUFFIX "_M"
#define CUSTOMARY_SUFFIX "_C"

/* ---- units ---- */

static const Unit *unit_for_id(int id) {
    for (int i = 0; i < N_UNITS; i++)
        if (UNITS[i].id == id) return &UNITS[i];
    return NULL;
}

/* The unit type of a unit item or of a unit type id, else NULL. */
static const UnitType *type_of(int id) {
    if ((id & 0xFFFF0000) != UNIT_SPACE) return NULL;
    int type = (id & 0xFF00) ? UNIT_SPACE + ((id >> 8) & 0xFF) : id;
    for (int i = 0; i < N_UNIT_TYPES; i++)
        if (UNIT_TYPES[i].type == type) return &UNIT_TYPES[i];
    return NULL;
}

static int id_type(int id) {
    /* Data types, as their short or their full id. */
    if ((id >= 0 && id <= 8) || (id >= DT_BASE && id <= DT_BASE + 8)) return ID_DATATYPE;
    if ((id & 0xFFFF0000) == UNIT_SPACE) return (id & 0xFF00) ? ID_UNITITEM : ID_UNITTYPE;
    if ((id & 0xFFFF0000) == ENUM_SPACE) return (id & 0xFF00) ? ID_ENUMITEM : ID_ENUMTYPE;
    return ID_UNKNOWN;
}

static int unit_in_system(int id, int system) {
    const UnitType *type = type_of(id);
    if (type == NULL || (system != 1 && system != 2)) return id;
    return system == 1 ? type->metric : type->customary;
}

static double to_base(int unit, double value) {
    const Unit *u = unit_for_id(unit);
    return u ? value * u->factor + u->offset : value;
}

static double from_base(int unit, double value) {
    const Unit *u = unit_for_id(unit);
    return u ? (value - u->offset) / u->factor : value;
}

static double convert(int from, int to, double value) {
    const UnitType *a = type_of(from), *b = type_of(to);
    if (unit_for_id(from) == NULL || unit_for_id(to) == NULL || a != b) return value;
    return from_base(to, to_base(from, value));
}

/* ---- functions ---- */

static const FunctionDef *function_for_spec(const char *spec, int *system) {
    for (int i = 0; i < N_FUNCTIONS; i++) {
        size_t n = strlen(FUNCTIONS[i].name);
        if (strncmp(spec, FUNCTIONS[i].name, n) != 0) continue;
        if (strcmp(spec + n, METRIC_SUFFIX) == 0) *system = 1;
        else if (strcmp(spec + n, CUSTOMARY_SUFFIX) == 0) *system = 2;
        else continue;
        return &FUNCTIONS[i];
    }
    return NULL;
}

/* An input's unit, limits and default in the given unit system. */
static int input_unit(const InputDef *in, int system) {
    return in->kind == IN_NUMBER ? unit_in_system(in->unit, system) : in->unit;
}

static double in_system(const InputDef *in, int system, double metric_value) {
    return convert(in->unit, input_unit(in, system), metric_value);
}

static int status_index(const FunctionDef *f) {
    for (int i = 0; i < f->n_out; i++)
        if (f->out[i].kind == OUT_STATUS) return i;
    return -1;
}

static double molar_mass(const double *fractions) {
    double m = 0;
    for (int i = 0; i < COMPONENTS; i++) m += fractions[i] * CATALOGUE[i].molar_mass;
    return m;
}

/*
 * Computes the outputs from the inputs (numbers in each input's unit of the system, fractions of
 * the composition input). Outputs are in each output's unit of the system; the status output is 0
 * when good, 1 for an input out of range or unreadable, 2 for a composition total off 100 %.
 */
static void compute(const FunctionDef *f, int system, const double *values, const int *readable,
                    const double *fractions, double *out) {
    double status = 0, base[3] = {0, 0, 0};
    for (int i = 0; i < f->n_in; i++) {
        const InputDef *in = &f->in[i];
        if (in->kind == IN_COMPOSITION) {
            double total = 0;
            for (int k = 0; k < COMPONENTS; k++) total += fractions[k];
            if (fabs(total - 1.0) > 1e-4) status = status ? status : 2;
        } else if (!readable[i] || (in->has_min && values[i] < in_system(in, system, in->min) - 1e-9) ||
                   (in->has_max && values[i] > in_system(in, system, in->max) + 1e-9)) {
            if (in->condition < 0 || values[in->condition] != 0) status = 1;
        }
    }
    if (status == 0) {
        double p, t, z, m = molar_mass(fractions);
        switch (f->calc) {
        case CALC_GAS_DENSITY:
            p = to_base(input_unit(&f->in[0], system), values[0]);
            t = to_base(input_unit(&f->in[1], system), values[1]);
            z = values[3] != 0 ? values[4] : 1.0;
            base[0] = p * m / (z * R_UNIVERSAL * t);
            base[1] = m;
            break;
        case CALC_REFERENCE_DENSITY: {
            int ref = (int) values[1];
            if (ref < 0 || ref > 2 || ref != values[1]) {
                status = 1;
                break;
            }
            base[0] = P_NORMAL * m / (R_UNIVERSAL * REFERENCE_TEMPERATURE_K[ref]);
            base[1] = m / M_AIR;
            break;
        }
        case CALC_ABSOLUTE_PRESSURE:
            base[0] = to_base(input_unit(&f->in[0], system), values[0]) +
                      to_base(input_unit(&f->in[1], system), values[1]);
            break;
        }
    }
    for (int o = 0; o < f->n_out; o++) {
        if (f->out[o].kind == OUT_STATUS) out[o] = status;
        else out[o] = status ? 0 : from_base(unit_in_system(f->out[o].unit, system), base[o]);
    }
}

static int parse_number(const char *text, double *value) {
    char *end;
    if (text == NULL || *text == '\0') return 0;
    *value = strtod(text, &end);
    return *end == '\0' && isfinite(*value);
}

/* ---- JNI helpers ---- */

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", sig);
    va_list args;
    va_start(args, sig);
    jobject o = (*env)->NewObjectV(env, c, ctor, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, o, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
}

static const char *spec_chars(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static jobject enumeration(JNIEnv *env, int type) {
    if (type == DT_BOOL) return new_object(env, DTO "FXEnumeration", "()V");
    jobject e = NULL;
    for (int i = 0; i < N_ENUM_ITEMS; i++) {
        if (ENUM_ITEMS[i].type != type) continue;
        jstring name = str(env, ENUM_ITEMS[i].type_name), text = str(env, ENUM_ITEMS[i].type_text);
        if (e == NULL) e = new_object(env, DTO "FXEnumeration", "(ILjava/lang/String;Ljava/lang/String;)V", type, name, text);
        jstring iname = str(env, ENUM_ITEMS[i].name), itext = str(env, ENUM_ITEMS[i].text);
        jobject item = new_object(env, DTO "FXEnumerationItem", "(IDLjava/lang/String;Ljava/lang/String;)V",
                                  type + ((i + 1) << 8), ENUM_ITEMS[i].value, iname, itext);
        call_void(env, e, "addEnumerationItem", "(L" DTO "FXEnumerationItem;)V", item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, iname);
        (*env)->DeleteLocalRef(env, itext);
    }
    return e;
}

static jobject catalogue(JNIEnv *env) {
    jobject c = new_object(env, DTO "FXComposition", "()V");
    for (int i = 0; i < COMPONENTS; i++) {
        jstring n = str(env, CATALOGUE[i].name), s = str(env, CATALOGUE[i].symbol), f = str(env, CATALOGUE[i].formula);
        call_void(env, c, "addComponent", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", i, n, s, f);
        (*env)->DeleteLocalRef(env, n);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, f);
    }
    return c;
}

static jobject composition_data(JNIEnv *env, const Sample *sample) {
    jstring name = str(env, sample->name);
    jobject data = new_object(env, DTO "FXCompositionData", "(Ljava/lang/String;)V", name);
    for (int i = 0; i < COMPONENTS; i++)
        call_void(env, data, "addComponentsObject", "(ID)V", i, sample->fractions[i]);
    (*env)->DeleteLocalRef(env, name);
    return data;
}

static double call_double(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    va_list args;
    va_start(args, sig);
    double d = (*env)->CallDoubleMethodV(env, o, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
    return d;
}

static int call_int(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    va_list args;
    va_start(args, sig);
    int i = (*env)->CallIntMethodV(env, o, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, c);
    return i;
}

/* Reads one input value: a String number, a Number, or the fractions of an FXCompositionData. */
static int read_value(JNIEnv *env, jobject value, double *number, double *fractions) {
    if (value == NULL) return 0;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jclass number_class = (*env)->FindClass(env, "java/lang/Number");
    jclass comp = (*env)->FindClass(env, DTO "FXCompositionData");
    int ok = 0;
    if ((*env)->IsInstanceOf(env, value, string)) {
        char buf[128];
        ok = parse_number(spec_chars(env, value, buf, sizeof buf), number);
    } else if ((*env)->IsInstanceOf(env, value, number_class)) {
        *number = call_double(env, value, "doubleValue", "()D");
        ok = 1;
    } else if ((*env)->IsInstanceOf(env, value, comp)) {
        int n = call_int(env, value, "getComponentsCount", "()I");
        for (int i = 0; i < n; i++) {
            jobject c = (*env)->CallObjectMethod(env, value,
                (*env)->GetMethodID(env, comp, "getComponent", "(I)L" DTO "FXComponentData;"), i);
            if (c == NULL) continue;
            int index = call_int(env, c, "getIndex", "()I");
            if (index >= 0 && index < COMPONENTS) fractions[index] += call_double(env, c, "getValue", "()D");
            (*env)->DeleteLocalRef(env, c);
        }
        ok = 1;
    }
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, number_class);
    (*env)->DeleteLocalRef(env, comp);
    return ok;
}

/* ---- natives ---- */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_nordator_flowxpert_jni_FXLibrary_##name

NATIVE(jstring, getPackagename)(JNIEnv *env, jobject self) {
    return str(env, "flowxpert library");
}

NATIVE(jobject, getUnits)(JNIEnv *env, jobject self) {
    jobject units = new_object(env, DTO "FXUnits", "()V");
    for (int i = 0; i < N_UNITS; i++) {
        const UnitType *t = type_of(UNITS[i].id);
        jstring tn = str(env, t->type_name), tt = str(env, t->type_text), n = str(env, UNITS[i].name),
                tx = str(env, UNITS[i].text), d = str(env, UNITS[i].description);
        call_void(env, units, "add",
                  "(ILjava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;DD)V",
                  t->type, tn, tt, UNITS[i].id, n, tx, d, UNITS[i].factor, UNITS[i].offset);
        (*env)->DeleteLocalRef(env, tn);
        (*env)->DeleteLocalRef(env, tt);
        (*env)->DeleteLocalRef(env, n);
        (*env)->DeleteLocalRef(env, tx);
        (*env)->DeleteLocalRef(env, d);
    }
    return units;
}

NATIVE(jobject, getEnumerations)(JNIEnv *env, jobject self) {
    jobject enums = new_object(env, DTO "FXEnumerations", "()V");
    for (int i = 0; i < N_ENUM_ITEMS; i++) {
        const EnumItem *e = &ENUM_ITEMS[i];
        jstring tn = str(env, e->type_name), tt = str(env, e->type_text), n = str(env, e->name), t = str(env, e->text);
        call_void(env, enums, "add", "(ILjava/lang/String;Ljava/lang/String;IDLjava/lang/String;Ljava/lang/String;)V",
                  e->type, tn, tt, e->type + ((i + 1) << 8), e->value, n, t);
        (*env)->DeleteLocalRef(env, tn);
        (*env)->DeleteLocalRef(env, tt);
        (*env)->DeleteLocalRef(env, n);
        (*env)->DeleteLocalRef(env, t);
    }
    return enums;
}

NATIVE(jobject, getFunctions)(JNIEnv *env, jobject self) {
    jobject functions = new_object(env, DTO "FXFunctions", "()V");
    for (int i = 0; i < N_FUNCTIONS; i++) {
        for (int system = 1; system <= 2; system++) {
            const FunctionDef *f = &FUNCTIONS[i];
            char name[64], meta[128];
            snprintf(name, sizeof name, "%s%s", f->name, system == 1 ? METRIC_SUFFIX : CUSTOMARY_SUFFIX);
            snprintf(meta, sizeof meta, "%s,%s", f->meta, system == 1 ? "metric" : "customary");
            jstring p = str(env, "fx"), n = str(env, name), s = str(env, f->short_name), c = str(env, f->category),
                    d = str(env, f->description), m = str(env, meta);
            call_void(env, functions, "addFunction",
                      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                      p, n, s, c, d, m);
            (*env)->DeleteLocalRef(env, p);
            (*env)->DeleteLocalRef(env, n);
            (*env)->DeleteLocalRef(env, s);
            (*env)->DeleteLocalRef(env, c);
            (*env)->DeleteLocalRef(env, d);
            (*env)->DeleteLocalRef(env, m);
        }
    }
    return functions;
}

NATIVE(jobjectArray, getMetaTags)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, DTO "FXFunctionMetaTag");
    jobjectArray tags = (*env)->NewObjectArray(env, N_META_TAGS, cls, NULL);
    for (int i = 0; i < N_META_TAGS; i++) {
        jstring n = str(env, META_TAGS[i].name), t = str(env, META_TAGS[i].text), d = str(env, META_TAGS[i].description),
                c = str(env, META_TAGS[i].category);
        jobject tag = new_object(env, DTO "FXFunctionMetaTag",
                                 "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", n, t, d, c);
        (*env)->SetObjectArrayElement(env, tags, i, tag);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, n);
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, d);
        (*env)->DeleteLocalRef(env, c);
    }
    return tags;
}

NATIVE(jobjectArray, getFunctionInputsFor)(JNIEnv *env, jobject self, jstring spec) {
    char buf[64], range[96], def[32];
    int system;
    const FunctionDef *f = function_for_spec(spec_chars(env, spec, buf, sizeof buf), &system);
    jclass cls = (*env)->FindClass(env, DTO "FXFunctionInput");
    jobjectArray inputs = (*env)->NewObjectArray(env, f ? f->n_in : 0, cls, NULL);
    for (int i = 0; f != NULL && i < f->n_in; i++) {
        const InputDef *in = &f->in[i];
        int unit = input_unit(in, system);
        const Unit *u = unit_for_id(unit);
        double min = in_system(in, system, in->min), max = in_system(in, system, in->max);
        range[0] = def[0] = '\0';
        if (in->has_min && in->has_max) snprintf(range, sizeof range, "%.6g ... %.6g %s", min, max, u ? u->text : "");
        if (in->def) {
            double d = 0;
            parse_number(in->def, &d);
            snprintf(def, sizeof def, "%.10g", in->kind == IN_NUMBER ? in_system(in, system, d) : d);
        }
        jstring raw = str(env, in->raw), display = str(env, in->display), desc = str(env, in->description),
                rng = str(env, range), dv = str(env, def), prefix = str(env, "fx"), name = str(env, buf);
        jobject e = (in->kind == IN_BOOL || in->kind == IN_ENUM) ? enumeration(env, in->unit) : NULL;
        jobject comp = in->kind == IN_COMPOSITION ? catalogue(env) : NULL;
        jobject input = new_object(env, DTO "FXFunctionInput",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIDIDDLjava/lang/String;ILjava/lang/String;"
            "ILjava/lang/String;Ljava/lang/String;L" DTO "FXEnumeration;IL" DTO "FXComposition;III)V",
            i, raw, display, desc, unit, in->has_min, min, in->has_max, max, 0.0, rng, in->def != NULL, dv, 0,
            prefix, name, e, in->kind == IN_COMPOSITION, comp, 0, 0, in->condition >= 0);
        (*env)->SetObjectArrayElement(env, inputs, i, input);
        jobject refs[] = {raw, display, desc, rng, dv, prefix, name, e, comp, input};
        for (size_t r = 0; r < sizeof refs / sizeof refs[0]; r++)
            if (refs[r]) (*env)->DeleteLocalRef(env, refs[r]);
    }
    return inputs;
}

NATIVE(jobjectArray, getFunctionOutputsFor)(JNIEnv *env, jobject self, jstring spec) {
    char buf[64];
    int system;
    const FunctionDef *f = function_for_spec(spec_chars(env, spec, buf, sizeof buf), &system);
    jclass cls = (*env)->FindClass(env, DTO "FXFunctionOutput");
    jobjectArray outputs = (*env)->NewObjectArray(env, f ? f->n_out : 0, cls, NULL);
    for (int i = 0; f != NULL && i < f->n_out; i++) {
        const OutputDef *out = &f->out[i];
        int status = out->kind == OUT_STATUS;
        jstring raw = str(env, out->raw), display = str(env, out->display), desc = str(env, out->description);
        jobject e = status ? enumeration(env, out->unit) : NULL;
        jobject output = new_object(env, DTO "FXFunctionOutput",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IL" DTO "FXEnumeration;III)V",
            i, raw, display, desc, status ? out->unit : unit_in_system(out->unit, system), e, 0, status, 0);
        (*env)->SetObjectArrayElement(env, outputs, i, output);
        jobject refs[] = {raw, display, desc, e, output};
        for (size_t r = 0; r < sizeof refs / sizeof refs[0]; r++)
            if (refs[r]) (*env)->DeleteLocalRef(env, refs[r]);
    }
    return outputs;
}

NATIVE(jobject, getDefaultComposition)(JNIEnv *env, jobject self) {
    return composition_data(env, &DEFAULT_COMPOSITION);
}

NATIVE(jint, statusOutputIndex)(JNIEnv *env, jobject self, jstring spec) {
    char buf[64];
    int system;
    const FunctionDef *f = function_for_spec(spec_chars(env, spec, buf, sizeof buf), &system);
    return f ? status_index(f) : -1;
}

NATIVE(jint, getSampleGasCompositionsCount)(JNIEnv *env, jobject self) {
    return N_SAMPLES;
}

NATIVE(jobjectArray, getSampleGasCompositions)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, DTO "FXCompositionData");
    jobjectArray samples = (*env)->NewObjectArray(env, N_SAMPLES, cls, NULL);
    for (int i = 0; i < N_SAMPLES; i++) {
        jobject s = composition_data(env, &SAMPLES[i]);
        (*env)->SetObjectArrayElement(env, samples, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return samples;
}

NATIVE(jint, evaluateInputCondition)(JNIEnv *env, jobject self, jstring spec, jint index, jobjectArray values,
                                     jint count, jobjectArray inputs, jint input_count) {
    char buf[64];
    int system;
    double value = 0, fractions[COMPONENTS] = {0};
    const FunctionDef *f = function_for_spec(spec_chars(env, spec, buf, sizeof buf), &system);
    if (f == NULL || index < 0 || index >= f->n_in || f->in[index].condition < 0) return 1;
    int condition = f->in[index].condition;
    if (condition >= count) return 0;
    jobject v = (*env)->GetObjectArrayElement(env, values, condition);
    int shown = read_value(env, v, &value, fractions) && value != 0;
    if (v) (*env)->DeleteLocalRef(env, v);
    return shown;
}

NATIVE(jobjectArray, executeFunction)(JNIEnv *env, jobject self, jstring spec, jobjectArray inputs) {
    char buf[64];
    int system, readable[5] = {0};
    double values[5] = {0}, fractions[COMPONENTS] = {0}, out[3];
    const FunctionDef *f = function_for_spec(spec_chars(env, spec, buf, sizeof buf), &system);
    jclass number = (*env)->FindClass(env, "java/lang/Double");
    jmethodID box = (*env)->GetMethodID(env, number, "<init>", "(D)V");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    if (f == NULL) return (*env)->NewObjectArray(env, 0, object, NULL);
    int count = inputs ? (*env)->GetArrayLength(env, inputs) : 0;
    for (int i = 0; i < f->n_in && i < count; i++) {
        jobject v = (*env)->GetObjectArrayElement(env, inputs, i);
        readable[i] = read_value(env, v, &values[i], fractions);
        if (v) (*env)->DeleteLocalRef(env, v);
    }
    compute(f, system, values, readable, fractions, out);
    jobjectArray results = (*env)->NewObjectArray(env, f->n_out, object, NULL);
    for (int o = 0; o < f->n_out; o++) {
        jobject d = (*env)->NewObject(env, number, box, out[o]);
        (*env)->SetObjectArrayElement(env, results, o, d);
        (*env)->DeleteLocalRef(env, d);
    }
    return results;
}

/* Reads attribute name="value" from a line of the test file. */
static int attribute(const char *line, const char *name, char *value, size_t size) {
    char key[32];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *start = strstr(line, key);
    if (start == NULL) return 0;
    start += strlen(key);
    const char *end = strchr(start, '"');
    if (end == NULL || (size_t) (end - start) >= size) return 0;
    memcpy(value, start, end - start);
    value[end - start] = '\0';
    return 1;
}

/*
 * The test file: one <test function="SPEC" inputs="v0;v1;..." output="N" expected="X"
 * tolerance="T"/> element a line; a composition input is written as index=fraction pairs joined
 * by commas. Returns 1 when at least one test ran and every test passed, else 0.
 */
NATIVE(jint, executeFunctionTests)(JNIEnv *env, jobject self, jstring path) {
    char file[1024], line[1024];
    FILE *in = fopen(spec_chars(env, path, file, sizeof file), "r");
    if (in == NULL) return 0;
    int ran = 0, failed = 0;
    while (fgets(line, sizeof line, in)) {
        char spec[64], list[512], output[16], expected[32], tolerance[32];
        if (strstr(line, "<test ") == NULL) continue;
        int system, readable[5] = {0};
        double values[5] = {0}, fractions[COMPONENTS] = {0}, out[3], want, tol;
        const FunctionDef *f = NULL;
        int index = -1;
        if (attribute(line, "function", spec, sizeof spec) && attribute(line, "inputs", list, sizeof list) &&
            attribute(line, "output", output, sizeof output) && attribute(line, "expected", expected, sizeof expected) &&
            attribute(line, "tolerance", tolerance, sizeof tolerance) && parse_number(expected, &want) &&
            parse_number(tolerance, &tol)) {
            f = function_for_spec(spec, &system);
            index = atoi(output);
        }
        ran++;
        if (f == NULL || index < 0 || index >= f->n_out) {
            failed++;
            continue;
        }
        char *save = NULL, *field = strtok_r(list, ";", &save);
        for (int i = 0; i < f->n_in && field != NULL; i++, field = strtok_r(NULL, ";", &save)) {
            if (f->in[i].kind != IN_COMPOSITION) {
                readable[i] = parse_number(field, &values[i]);
                continue;
            }
            char *pair_save = NULL;
            for (char *pair = strtok_r(field, ",", &pair_save); pair; pair = strtok_r(NULL, ",", &pair_save)) {
                int k;
                double x;
                if (sscanf(pair, "%d=%lf", &k, &x) == 2 && k >= 0 && k < COMPONENTS) fractions[k] += x;
            }
            readable[i] = 1;
        }
        compute(f, system, values, readable, fractions, out);
        if (fabs(out[index] - want) > tol) failed++;
    }
    fclose(in);
    return ran > 0 && failed == 0;
}

NATIVE(jint, convertUnitToSystem)(JNIEnv *env, jobject self, jint unit, jint system) {
    return unit_in_system(unit, system);
}

NATIVE(jdouble, convertUnit)(JNIEnv *env, jobject self, jint from, jint to, jdouble value) {
    return convert(from, to, value);
}

NATIVE(jint, getUnitIdType)(JNIEnv *env, jobject self, jint id) {
    return id_type(id);
}

NATIVE(jint, isChartable)(JNIEnv *env, jobject self, jint id) {
    int low = id >= DT_BASE && id <= DT_BASE + 8 ? id - DT_BASE : id;
    return unit_for_id(id) != NULL || low == 2 || low == 5;
}
