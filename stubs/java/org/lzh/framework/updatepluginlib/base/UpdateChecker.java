// Stand-in for UpdatePlugin's UpdateChecker (org.lzh.framework.updatepluginlib.base), written from this app's calls.
package org.lzh.framework.updatepluginlib.base;

import org.lzh.framework.updatepluginlib.model.Update;

/** Decides on the main thread whether the parsed release should be offered. */
public interface UpdateChecker {
    boolean check(Update update);
}
