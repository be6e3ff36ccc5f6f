package net.velrefen.mp3.naruto;

final class ResourceIds {

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
