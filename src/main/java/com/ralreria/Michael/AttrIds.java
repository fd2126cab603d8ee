package com.ralreria.Michael;

/**
 * Attribute id arrays of the custom views, in the index order they read them.
 */
final class AttrIds {
    private AttrIds() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
