package com.nordeto.geazyalbumtop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A custom implementation of {@link ImageView} that is capable of
 * resizing itself based on the dimensions of its source {@link Drawable},
 * keeping the proportions of the image. The available area can be
 * limited by the size of a given ancestor view.
 * 
 * @see ImageView
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Controls whether the image ratio is considered for the width.
	 */
	private final boolean useWidthRatio;
	/**
	 * Controls whether the image ratio is considered for the height.
	 */
	private final boolean useHeightRatio;
	/**
	 * The ratio multiplier for the width that is used for the parent's width.
	 */
	private final double widthRatio;
	/**
	 * The ratio multiplier for the height that is used for the parent's height.
	 */
	private final double heightRatio;
	/**
	 * The unique identifier of the ancestor view which is used for ratio calculations.
	 */
	private final int ratioParentId;

	/**
	 * Creates a new instance of {@link AspectRatioImageView} with the specified context and attributes.<br>
	 * See {@link AspectRatioImageView#AspectRatioImageView(Context, AttributeSet, int)}.
	 * @param context The application context.
	 * @param attrs The attribute set.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new instance of {@link AspectRatioImageView} with the specified context, attributes and
	 * default style identifier.
	 * @param context The application context.
	 * @param attrs The attribute set.
	 * @param defStyle The default style identifier.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The aspectRatio attribute is read as a bit set. Bit 1 enables width-based sizing, bit 2
		// enables height-based sizing, and 3 enables both. The default of 0 keeps the normal
		// ImageView measurement.
		this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 1) == 1);
		this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 2) == 2);
		// An id of -1 means no ratio ancestor, and onMeasure then skips the ancestor walk
		// entirely.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The ancestor only limits the area when a multiplier differs from 1. With both
		// multipliers at 1 the walk is skipped even if an id is set.
		if (this.ratioParentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent ancestor = getParent();
			View parent;

			// Walk up the view hierarchy until the ancestor with the configured id is found.
			while (ancestor instanceof View && (parent = (View) ancestor) != null) {
				if (parent.getId() == this.ratioParentId) {
					double parentWidth, parentHeight;
					ViewGroup.LayoutParams params = parent.getLayoutParams();

					if (params != null) {
						// A fixed layout size is preferred over the measured size. For example,
						// params.width 400 with widthRatio 0.5 and 20 px horizontal padding gives
						// a limit of 180.
						parentWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * this.widthRatio - paddingH;
						parentHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * this.heightRatio - paddingV;

						// The limit can only shrink the area, and a non-positive limit is ignored.
						if (parentWidth > 0 && width > parentWidth) {
							width = parentWidth;
						}

						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}

					// The walk stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}

				ancestor = parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if (w > 0 && h > 0) {
					// When both bits are set, the image is fitted inside the area and the smaller
					// scale wins. A 200x100 drawable in a 300x300 area gives min(1.5, 3) = 1.5, so
					// the content is 300x150.
					double scale = Math.min(Math.abs(width / w), Math.abs(height / h));

					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the scale was computed for the content area only.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * scale + 0.5) + paddingH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * scale + 0.5) + paddingV, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables without an intrinsic size report -1, so they get the default
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.useWidthRatio) {
				double w = d.getIntrinsicWidth();

				if (w > 0) {
					double h = d.getIntrinsicHeight();

					// The width spec passes through unchanged and the height is derived from the
					// possibly limited width. A width of 300 with a 200x100 drawable gives a
					// height of 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (width * h / w + 0.5) + paddingV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.useHeightRatio) {
				double h = d.getIntrinsicHeight();

				if (h > 0) {
					double w = d.getIntrinsicWidth();

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * w / h + 0.5) + paddingH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
