// Stand-in for EasyAndroid's PreferenceRename annotation (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** On a class: the SharedPreferences file name. On a field: the key it is stored under. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface PreferenceRename {
    String value() default "";
}
