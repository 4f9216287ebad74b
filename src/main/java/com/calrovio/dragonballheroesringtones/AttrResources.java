package com.calrovio.dragonballheroesringtones;

/**
 * The attribute sets that custom views read.
 */
/* package */final class AttrResources {

    static final class styleable {
        /**
         * adjust, heightRatio, ratioViewId and widthRatio, at indices 0 to 3.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
