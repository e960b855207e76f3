/*
 * Saves SharedPreferences edits through Editor.apply when reflection finds that method. It falls
 * back to commit when the method is missing or invoking it throws. The Method is looked up once,
 * in a static initializer, and reused.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod(){
        Method m=null;
        try{
            m= SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
        return m;
    }

    public static void apply(SharedPreferences.Editor editor){
        if(sApplyMethod != null){
            try{
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        editor.commit();
    }
}
