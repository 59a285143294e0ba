/*
 * Reads an asset text file of name=value lines and assigns each value to the public field of that
 * name on the given class. Values containing 'f' are parsed as floats and all others as ints.
 */
package com.belvaren.funtag;

import android.content.Context;

import java.io.DataInputStream;
import java.lang.reflect.Field;

public class InitVariables {

    /**
     * Any exception, such as a line without '=', an unknown field name or a bad number, ends
     * parsing silently and keeps the fields set so far.
     */
    public static void initObject(Class object, Context context, String file) {
        try (DataInputStream dis = new DataInputStream(context.getAssets().open(file))) {
            while (dis.available() > 0) {
                String sparam=dis.readLine();
                int iborder=sparam.indexOf('=');
                String sval=sparam.substring(iborder+1,sparam.length()).toLowerCase();
                sparam=sparam.substring(0,iborder);
                Field field=object.getField(sparam);
                if (field!=null) {
                    int index=sval.indexOf('f');
                    if (index<0) {
                        field.setInt(object,Integer.parseInt(sval));
                    } else {
                        field.setFloat(object,Float.parseFloat(sval));
                    }
                }
            }
            return;
        } catch (Exception e) {
        }
    }
}
