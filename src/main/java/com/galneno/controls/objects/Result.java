/*
 * Result carries an operation's outcome (id, message, error code and success flag) together with
 * optional payloads: scalars, five-slot arrays, an arbitrary object and an Android Bundle, plus
 * the Events callback it was built with. Every setter returns this so calls can be chained. The
 * SetData overloads fill the core fields in one call and keep the current values for any argument
 * left out. The object, object_array and bundle fields are transient, so Java serialization keeps
 * only object_serialized, which SetObject refreshes through Serializer.ObjectToString.
 */
package com.galneno.controls.objects;

import android.os.Bundle;

import com.galneno.controls.statics.Serializer;

import java.io.Serializable;

// region | RESULT |
public class Result implements Serializable {
    private static final long serialVersionUID = -4976369610719787120L;
    private static final String TAG = "RESULT";
    public final Events events;

    private String id;
    private String message;
    private String error_code;
    private boolean success;

    private transient Object object;
    private String object_serialized;
    /**
     * A single shared instance with a no-op callback; a setter called on it changes the one object
     * that every holder sees.
     */
    public static final Result EMPTY_RESULT = new Result(result -> {});

    public Result(Events events){
        this.events = events;
        // Starts as Object.toString() (class name, '@', hash code in hex), since Result does not
        // override it; this stays the id until SetId replaces it.
        this.id = toString();
    }

    /**
     * Each array starts with five default-valued slots. The setters replace the reference and the
     * getters return it without copying, so callers share and can mutate the same array.
     */
    private String[] string_array = new String[5]; private String value_string;
    private int[] int_array = new int[5]; private int value_int;
    private long value_long;
    private float[] float_array = new float[5]; private float value_float;
    private boolean[] boolean_array = new boolean[5]; private boolean value_boolean;
    private double[] double_array = new double[5]; private double value_double;
    /**
     * Transient, so after Java deserialization this field and bundle are null: field initializers
     * do not run for a deserialized Serializable class.
     */
    private transient Object[] object_array = new Object[5];
    private transient Bundle bundle;

    /**
     * Copies only id, message, error_code and success; the payloads, arrays, bundle and events of
     * this instance stay as they are.
     */
    public Result CopyFrom(Result result){
        this.id = result.id;
        this.message = result.message;
        this.error_code = result.error_code;
        this.success = result.success;
        return this;
    }

    public Result SetData(boolean success){ return SetSuccess(success); }
    /**
     * The shorter overloads pass the current field values for missing arguments, so SetObject runs
     * again with the current object and serializes it anew.
     */
    public Result SetData(String id){ return SetData(id, this.message, this.error_code, this.object, this.success); }
    public Result SetData(String id, String message){ return SetData(id, message, this.error_code, this.object, this.success); }
    public Result SetData(String id, String message, String error_code){ return SetData(id, message, error_code, this.object, this.success); }
    public Result SetData(String id, String message, String error_code, Object object){ return SetData(id, message, error_code, object, this.success); }
    public Result SetData(String id, String message, String error_code, Object object, boolean success){return SetId(id).SetMessage(message).SetErrorCode(error_code).SetObject(object).SetSuccess(success);}
    public String GetId(){ return id; }
    public Result SetId(String value){ this.id = value; return this; }
    public String GetMessage(){ return message; }
    public Result SetMessage(String value){ this.message = value; return this; }
    public String GetErrorCode(){ return error_code; }
    public Result SetErrorCode(String value){ this.error_code = value; return this; }
    public boolean GetSuccess(){ return success; }
    public Result SetSuccess(boolean value){ this.success = value; return this; }
    public Object GetObject(){ return object; }
    public String GetObjectSerialized(){ return object_serialized; }
    /**
     * object_serialized is recomputed on every call, including SetObject(null), so it always
     * matches object.
     */
    public Result SetObject(Object value){ object = value; object_serialized = Serializer.ObjectToString(object); return this; }
    public String[] GetStringArray(){ return string_array; }
    public Result SetStringArray(String[] value){ this.string_array = value; return this; }
    public int[] GetIntArray(){ return int_array; }
    public Result SetIntArray(int[] arr){ this.int_array = arr; return this; }
    public double[] GetDoubleArray(){ return double_array; }
    public Result SetDoubleArray(double[] arr){ this.double_array = arr; return this; }
    public float[] GetFloatArray(){ return float_array; }
    public Result SetFloatArray(float[] arr){ this.float_array = arr; return this; }
    public boolean[] GetBooleanArray(){ return boolean_array; }
    public Result SetBooleanArray(boolean[] arr){ this.boolean_array = arr; return this; }
    public Object[] GetObjectArray(){ return object_array; }
    public Result SetObjectArray(Object[] arr){ this.object_array = arr; return this; }

    public String GetStringValue(){ return value_string; }
    public Result SetStringValue(String value){ this.value_string = value; return this; }
    public int GetIntValue(){ return value_int; }
    public Result SetIntValue(int value){ this.value_int = value; return this; }
    public long GetLongValue(){ return value_long; }
    public Result SetLongValue(long value){ this.value_long = value; return this; }
    public float GetFloatValue(){ return value_float; }
    public Result SetFloatValue(float value){ this.value_float = value; return this; }
    public double GetDoubleValue(){ return value_double; }
    public Result SetDoubleValue(double value){ this.value_double = value; return this; }
    public boolean GetBooleanValue(){ return value_boolean; }
    public Result SetBooleanValue(boolean value){ this.value_boolean = value; return this; }
    public Bundle GetBundle(){ return bundle; }
    public Result SetBundle(Bundle value){ this.bundle = value; return this; }
    /**
     * Creates the Bundle on first use, then stores the value by its runtime type. Long and every
     * other type go through putSerializable, so a non-Serializable value throws
     * ClassCastException, while null passes the cast and is stored as null.
     */
    public Result AddToBundle(String key, Object value){
        if  (bundle == null) bundle = new Bundle();
        if (value instanceof String) bundle.putString  (key, (String)  value);
        else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
        else if (value instanceof Float) bundle.putFloat(key, (Float)   value);
        else if (value instanceof Double) bundle.putDouble(key, (Double) value);
        else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean)value);
        else bundle.putSerializable(key, (Serializable) value);
        return this;
    }

    /**
     * Callback held in the events field; nothing in Result calls it itself.
     */
    public interface Events{ void OnComplete(Result result); }
}
// endregion RESULT
