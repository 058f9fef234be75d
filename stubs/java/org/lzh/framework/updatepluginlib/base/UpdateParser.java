// Stand-in for UpdatePlugin's UpdateParser (org.lzh.framework.updatepluginlib.base), written from this app's calls.
package org.lzh.framework.updatepluginlib.base;

import org.lzh.framework.updatepluginlib.model.Update;

/** Turns the body fetched from the configured check URL into an {@link Update}. */
public interface UpdateParser {
    Update parse(String response) throws Exception;
}
