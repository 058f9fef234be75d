// Stand-in for EasyAndroid's PreferenceIgnore annotation (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field carrying this is neither stored nor restored. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PreferenceIgnore {
}
