package com.valderix.fro;

/**
 * Attribute arrays read by the custom widgets with obtainStyledAttributes. The order of each array
 * is the index the widget reads (CustomRatingBar: 0 rating ... 6 step mode). It is also ascending
 * attr id order, as obtainStyledAttributes requires; the attr names in res/values/attrs.xml are
 * chosen so that both orders agree.
 */
public final class AttrStyleables {

    private AttrStyleables() {
    }

    public static final class Styleables {
        public static final int[] CustomRatingBar = {
                R.attr.rbRating,
                R.attr.rbSeekable,
                R.attr.rbStarEmpty,
                R.attr.rbStarFull,
                R.attr.rbStarNum,
                R.attr.rbStyleRatio,
                R.attr.rbValueStep
        };

        public static final int[] AcceptOrderWaveView = {
                R.attr.waveText
        };

        private Styleables() {
        }
    }
}
