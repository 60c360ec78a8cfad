/*
 * Maps the rate prompt's title, description, No and Yes texts to string resource ids, in the int
 * form that AlertBuilder's setters take.
 */
package com.dorvivia.developer;

import com.dorvivia.beard.man.R;

public class RateConfig {

    /**
     * The rate prompt's title, text and buttons.
     */
    public static class RateStrings {
        public static final int vtitle = R.string.rate_title;
        public static final int vdes = R.string.rate_des;
        public static final int vno = R.string.rate_no;
        public static final int vyes = R.string.rate_yes;
    }
}
