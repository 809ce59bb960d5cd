package com.nordeto.geazyalbumtop;

/**
 * The app's resource ids that the views look up.
 */
final class AppResources {
	static final class StyleableIds {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
