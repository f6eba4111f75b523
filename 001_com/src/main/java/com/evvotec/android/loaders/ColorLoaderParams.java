package com.evvotec.android.loaders;

import com.evvotec.android.utils.StringUtil;

/**
 * Parameters wrapping class for ColorLoader class. You can use this class to enable ColorLoader search functionality,
 * or to load only specific fandeck data.
 *
 * <p>Function {@link ColorLoader#isSearch()} determines whether current loading is search or not.</p>
 * <p>Function {@link ColorLoaderParams#isEmpty()} can be used for determining whether loader just loads passed parameters or it loads all colors.</p>
 */
public class ColorLoaderParams {

    /**
     * Fandeck ID that will be loaded by {@link ColorLoader}. Default value is 0.
     *
     * <p>If loader leaves default value of '0', then ColorLoader will not filter by fandeck, else it will load only colors from
     * chosen fandeck.</p>
     */
    public int virtualFandeckId = 0;

    /**
     * String used as a matching criteria for ColorLoader loading.
     *
     * <p>If you want {@link ColorLoader} to load items based on search string you need to pass it by yourself.</p>
     */
    public String searchString;

    /**
     * <p>Method checks whether you have passed some loader criteria to ColorLoaderParams.
     *
     * <p>Loader will load all colors, only is there is no passed parameters.</p>
     *
     * @return True if there are no loader criteria, False otherwise.
     */
    public boolean isEmpty() {
        // Params count as empty only when no positive fandeck id is set and the search string is
        // empty, per StringUtil.isEmpty.
        return virtualFandeckId > 0  ? false : StringUtil.isEmpty(searchString);
    }
}
