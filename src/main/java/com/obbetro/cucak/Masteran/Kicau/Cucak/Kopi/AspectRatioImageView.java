/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio, as chosen by the adjust
 * flags read in the constructor. onMeasure first takes the spec sizes minus padding as the
 * available space. It can then cap that space at widthRatio and heightRatio of an ancestor whose
 * id is parentId. Finally it passes EXACTLY specs built from the drawable's intrinsic size to
 * ImageView's onMeasure. With no drawable, no flags or non-positive intrinsic sizes, it leaves
 * measuring to ImageView.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit mask: 1 adjusts width, 2 adjusts height, 3 adjusts both; 0
		// leaves measuring to ImageView.
		int adjustMode = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth    = (adjustMode & 1) == 1;
		adjustHeight   = (adjustMode & 2) == 2;
		// View.NO_ID means no ancestor cap; widthRatio and heightRatio default to 1.0, which also
		// disables the cap.
		parentId       = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio     = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio    = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// compute padding
		int    horizontalPadding = getPaddingLeft  () + getPaddingRight () ;
		int    verticalPadding   = getPaddingTop   () + getPaddingBottom() ;
		double availableWidth    = widthSize - horizontalPadding ;
		double availableHeight   = heightSize - verticalPadding ;

		// limit the size to a fraction of the container with the given id
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

			View parent = (View) getParent();

			// Walks up from the direct parent and stops at the first ancestor whose id equals
			// parentId. If no ancestor matches, the loop ends at a null parent and nothing is
			// capped.
			while (parent != null) {

				if (parent.getId() == parentId) {

					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();

					if (parentLayoutParams != null) {

						double maxWidth;

						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the measured width.
						// Example: a width of 600, widthRatio 0.5 and 20 padding give a maxWidth
						// of 280.
						if (parentLayoutParams.width > 0) {  // use the layout params
							maxWidth = parentLayoutParams.width * widthRatio - horizontalPadding;
						}

						else {  // fall back to the measured size
							maxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
						}

						double maxHeight;

						if (parentLayoutParams.height > 0) {
							maxHeight = parentLayoutParams.height * heightRatio - verticalPadding;
						}

						else {
							maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
						}

						// A non-positive cap is ignored, and a cap only ever lowers the available
						// size.
						if ((maxHeight > 0) && availableHeight > maxHeight) {
							availableHeight = maxHeight;
						}

						if ((maxWidth > 0) && availableWidth > maxWidth  ) {
							availableWidth = maxWidth ;
						}

					} break;

				} parent = (View) parent.getParent();

			}

		}

		Drawable drawable = getDrawable();

		// No drawable: use the default measuring
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		else {

			if (adjustWidth && adjustHeight) {

				double originalWidth  = drawable.getIntrinsicWidth ();
				double originalHeight = drawable.getIntrinsicHeight();

				if ((originalWidth > 0) && (originalHeight > 0)) {

					// The smaller factor keeps the drawable within both limits. Example: 300 by
					// 300 available and a 200 by 100 drawable give factors 1.5 and 3, so 1.5 is
					// used and the result is 300 by 150 plus padding.
					double heightScaleRatio = Math.abs(availableHeight / originalHeight);
					double  widthScaleRatio = Math.abs(availableWidth  / originalWidth );
					double   minScaleFactor = Math.min(widthScaleRatio, heightScaleRatio);

					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the spec size includes it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (originalWidth  * minScaleFactor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (originalHeight * minScaleFactor + 0.5) + verticalPadding  , MeasureSpec.EXACTLY)
					);

				}

				// Invalid intrinsic dimensions: fall back to the default
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}

			else if (adjustWidth) {

				double originalWidth  = drawable.getIntrinsicWidth ();
				double originalHeight = drawable.getIntrinsicHeight();

				if (originalWidth > 0) {

					// With only the width flag, the width spec passes through and the height is
					// derived from it. Example: 300 available and a 200 by 100 drawable give
					// 150.5, cast to 150, plus vertical padding.
					double newHeight = availableWidth * originalHeight / originalWidth + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) newHeight + verticalPadding, MeasureSpec.EXACTLY));

				}

				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}

			else if (adjustHeight) {

				double originalWidth  = drawable.getIntrinsicWidth ();
				double originalHeight = drawable.getIntrinsicHeight();

				if (originalHeight > 0) {

					// With only the height flag, the height spec passes through and the width is
					// derived. Example: 150 available and a 200 by 100 drawable give 300.5, cast
					// to 300, plus horizontal padding.
					double newWidth = originalWidth * availableHeight / originalHeight + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec ((int) newWidth + horizontalPadding, MeasureSpec.EXACTLY),heightMeasureSpec);

				}

				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}

			else  // no adjustment requested
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		}

	}
}
