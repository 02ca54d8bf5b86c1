package app.res;

import app.res2.R;

/**
 * Styleable arrays and indices read by BannerAdView and the J* views.
 */
public final class BannerStyleable {
    public static final int[] ATTRS = R.styleable.BannerAdView;
    public static final int COUNT_ATTR = R.styleable.BannerAdView_adCount;
    public static final int[] listViewAttrs = R.styleable.JListView;
    public static final int listViewItemTypeCount = R.styleable.JListView_itemTypeCount;
    public static final int[] boldTextViewAttrs = R.styleable.JMediumBoldTextView;
    public static final int boldTextViewStrokeWidth = R.styleable.JMediumBoldTextView_boldStrokeWidth;
    public static final int[] imageViewAttrs = R.styleable.JImageView;
    public static final int imageViewDiskCache = R.styleable.JImageView_diskCache;
    // Read from both image styleables: attrs.xml keeps imagePlaceholder at index 0 in each.
    public static final int imagePlaceholder = R.styleable.JImageView_imagePlaceholder;
    public static final int[] shapeableImageViewAttrs = R.styleable.JShapeableImageView;
    public static final int shapeableImageViewDiskCache = R.styleable.JShapeableImageView_diskCache;
    public static final int shapeableImageViewCornerRadius = R.styleable.JShapeableImageView_imageCornerRadius;
    public static final int shapeableImageViewCrossFade = R.styleable.JShapeableImageView_crossFade;
}
