package com.dradaza.audioyasin06;

/**
 * The custom views' attribute sets.
 */
public final class Attrs {
    private Attrs() {
    }

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
