/*
 * Converts objects, bitmaps, strings and files to and from Base64 text using Android's Base64 with
 * DEFAULT flags. ObjectToString and StringToObject form a pair: Java serialization into a byte
 * array, then Base64. A Bitmap is first stored as a PNG byte array, which is the form
 * StringToBitmap reads back. Every method returns null for null input, and the methods with a try
 * block log or pass failures to ErrorHandler and return null instead of throwing.
 */
package com.galneno.controls.statics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {
    public static final String TAG = "SERIALIZER";
    /**
     * Returns null for null input or any failure in serialization; for example, an object that
     * does not implement Serializable makes writeObject throw and ends up in the catch.
     */
    public static String ObjectToString(Object object){
        if(object == null){
            return null;
        }
        try{
            //SERIALIZE OBJECT TO BINARY ARRAY
            ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
            ObjectOutputStream object_stream = new ObjectOutputStream( byte_stream );
            // A Bitmap is not written directly; its PNG bytes are written as a byte[] object, the
            // shape StringToBitmap expects to read.
            if( object instanceof Bitmap ){
                Bitmap bmp_object = (Bitmap)(object);
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                bmp_object.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNG */, blob);
                byte[] bitmapdata = blob.toByteArray();
                object_stream.writeObject( bitmapdata );
            }else{
                object_stream.writeObject( object );
            }
            // Closing flushes the object stream's buffered data into byte_stream; taking the array
            // before this could miss the tail.
            object_stream.close();
            // DEFAULT flags wrap the output with line breaks; decoding with the same flags accepts
            // them.
            return new String( Base64.encode(byte_stream.toByteArray(), Base64.DEFAULT) );
        }catch (Exception ex){
            Log.e(TAG, "Failed to serialize object " + object.toString());
            return null;
        }
    }
    public static Object StringToObject(String serialized){
        return StringToObject(serialized, null);
    }
    /**
     * to_class only checks the type; a mismatch makes cast throw ClassCastException, which the
     * catch turns into null, so callers get null both for bad input and for a wrong type.
     */
    public static Object StringToObject(String serialized, Class to_class){
        if(serialized == null || serialized.equals("")){
            return null;
        }
        try{
            byte[] serialized_bytes = Base64.decode(serialized, Base64.DEFAULT);
            ObjectInputStream object_stream = new ObjectInputStream( new ByteArrayInputStream(serialized_bytes) );
            Object object_value = object_stream.readObject();
            object_stream.close();
            if(to_class != null) {
                return Class.forName(to_class.getName()).cast(object_value);
            }
            return object_value;
        }catch (Exception ex){
            Log.e(TAG, "Failed to unserialize string " + serialized);
            return null;
        }
    }
    public static String BitmapToString(Bitmap bitmap){
        if(bitmap == null){
            return null;
        }
        return Bitmaps.encodeBitmapToBase64(bitmap);
    }
    public static Bitmap StringToBitmap(String serialized){
        if(serialized == null || serialized.equals("")){
            return null;
        }
        try{
            byte[] serialized_bytes = Base64.decode(serialized, Base64.DEFAULT);
            ObjectInputStream object_stream = new ObjectInputStream( new ByteArrayInputStream(serialized_bytes) );
            // Expects the payload to be a serialized byte[], as ObjectToString writes for a
            // Bitmap; any other object throws ClassCastException and yields null.
            byte[] obj_val = (byte[])object_stream.readObject();
            object_stream.close();
            // decodeByteArray returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(obj_val, 0, obj_val.length);
        }catch (Exception ex){
            ErrorHandler.PrintError(ex);
            return null;
        }
    }
    public static String EncodeBase64(String inputed){
        return EncodeBase64(inputed, null);
    }
    /**
     * With a codepage, the same charset turns the text into bytes and the Base64 output back into
     * a String; without one, the platform default charset is used. Example: "hi" is bytes 0x68
     * 0x69, which encode to "aGk=" followed by a newline under DEFAULT. An unknown codepage name
     * throws UnsupportedEncodingException, which is caught and returned as null.
     */
    public static String EncodeBase64(String inputed, String codepage){
        if (inputed == null) {
            return null;
        }
        try {
            if (codepage != null) {
                return new String(Base64.encode(inputed.getBytes(codepage), Base64.DEFAULT), codepage);
            }
            return new String( Base64.encode(inputed.getBytes(), Base64.DEFAULT) );
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }
    public static String DecodeBase64(String inputed){
        return DecodeBase64(inputed, null);
    }
    /**
     * Mirrors EncodeBase64: decoding "aGk=" gives bytes 0x68 0x69 and so "hi"; malformed Base64
     * makes decode throw IllegalArgumentException, and the method returns null.
     */
    public static String DecodeBase64(String inputed, String codepage){
        if (inputed == null) {
            return null;
        }
        try {
            if (codepage != null) {
                return new String(Base64.decode(inputed.getBytes(codepage), Base64.DEFAULT), codepage);
            }
            return new String( Base64.decode(inputed.getBytes(), Base64.DEFAULT) );
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }
    /**
     * Reads the file in 10 KB chunks and feeds each one through a Base64OutputStream into memory;
     * output_string stays null if opening or reading fails, so the caller gets null then.
     */
    public static String EncodeBase64(File file){
        if(file == null){
            return null;
        }
        InputStream input_stream = null;
        Base64OutputStream output64 = null;
        ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        String output_string = null;
        try{
            input_stream = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[1024 * 10];
            int length = 0;
            output64 = new Base64OutputStream(output_stream, Base64.DEFAULT);
            // read returns -1 only at end of file; a short final chunk is written with its actual
            // length, not the full buffer size.
            while ((length = input_stream.read(buffer)) != -1){
                output64.write(buffer, 0, length);
            }
            // Closing finishes the encoding and writes the pending tail bytes
            output64.close();
            output_string = output_stream.toString();
        }catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }finally {
            if(input_stream != null){
                try { input_stream.close(); }catch (Exception ex2){}
            }
            if(output64 != null){
                try { output64.close(); }catch (Exception ex2){}
            }
            try { output_stream.close(); }catch (Exception e) { }
        }
        return output_string;
    }
}
