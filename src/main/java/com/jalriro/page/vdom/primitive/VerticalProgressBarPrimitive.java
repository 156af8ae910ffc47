/*
 * Renders a fixed-size vertical progress bar with an optional target band as a custom Drawable set
 * as the background of a plain View. render() diffs the "progress", "targetHigh" and "targetLow"
 * props and the "gradient" object against the previous props, and pushes only changed values into
 * the drawable. Each drawable setter clamps its value to 0..1 and calls invalidateBars(), which
 * rebuilds the rectangles and shaders that draw() later uses. The view measures itself to the
 * drawable's intrinsic size.
 */
package com.jalriro.page.vdom.primitive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.page.vdom.diff.FloatDiff;
import com.jalriro.page.vdom.diff.StringDiff;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.page.vdom.render.RenderPass;
import com.jalriro.util.EnDrawUtil;

import org.json.JSONObject;

public final class VerticalProgressBarPrimitive extends Primitive {
	@NonNull private final VerticalProgressBarDrawable barProgressViewDrawable;
	@NonNull private final View root;

	public VerticalProgressBarPrimitive(@NonNull final Orchestrator orchestrator) {
		this.barProgressViewDrawable = new VerticalProgressBarDrawable(orchestrator.context);
		// Ignores the parent's measure specs, so the view is always exactly the drawable's
		// intrinsic width and height.
		this.root = new View(orchestrator.context) {
			@Override
			protected void onMeasure(
					final int widthMeasureSpec,
					final int heightMeasureSpec
			) {
				setMeasuredDimension(
						VerticalProgressBarPrimitive.this.barProgressViewDrawable.getIntrinsicWidth(), VerticalProgressBarPrimitive.this.barProgressViewDrawable.getIntrinsicHeight()
				);
			}
		};

		this.root.setBackground(this.barProgressViewDrawable);
	}

	@NonNull
	@Override
	public View getRootView() {
		return this.root;
	}

	@Override
	public void render(
			@NonNull final RenderPass pass,
			@Nullable final JSONObject oldProps,
			@NonNull final JSONObject newProps
	) {
		{
			// A cleared prop (next is null) resets the value to 0, which also hides that part in
			// draw().
			final FloatDiff progressDiff = new FloatDiff(oldProps, newProps, "progress");
			if (progressDiff.hasChanged) {
				if (progressDiff.next == null) {
					this.barProgressViewDrawable.setProgress(0);
				} else {
					this.barProgressViewDrawable.setProgress(progressDiff.next);
				}
			}
		}

		{
			final FloatDiff higherTargetDiff = new FloatDiff(oldProps, newProps, "targetHigh");
			if (higherTargetDiff.hasChanged) {
				if (higherTargetDiff.next == null) {
					this.barProgressViewDrawable.setHigherTarget(0);
				} else {
					this.barProgressViewDrawable.setHigherTarget(higherTargetDiff.next);
				}
			}
		}

		{
			final FloatDiff lowerTargetDiff = new FloatDiff(oldProps, newProps, "targetLow");
			if (lowerTargetDiff.hasChanged) {
				if (lowerTargetDiff.next == null) {
					this.barProgressViewDrawable.setLowerTarget(0);
				} else {
					this.barProgressViewDrawable.setLowerTarget(lowerTargetDiff.next);
				}
			}
		}

		// On the first render (oldProps null) the colors are always parsed; afterwards only a
		// change in one of the three strings triggers it.
		if (
				oldProps == null || shouldUpdateGradient(
						oldProps.optJSONObject("gradient"), newProps.optJSONObject("gradient")
				)
		) {
			final JSONObject gradient = newProps.optJSONObject("gradient");

			// The order high, mid, low maps to top, middle and bottom of the bar's vertical
			// gradient.
			final int[] colors = new int[] {
					EnDrawUtil.parseRgba(gradient.optString("high")),
					EnDrawUtil.parseRgba(gradient.optString("mid")),
					EnDrawUtil.parseRgba(gradient.optString("low"))
			};

			this.barProgressViewDrawable.setColors(colors);
		}
	}

	/**
	 * True when any of the "high", "mid" or "low" strings differs between the two gradient
	 * objects.
	 */
	private static boolean shouldUpdateGradient(
			@NonNull final JSONObject oldGradient,
			@NonNull final JSONObject newGradient
	) {
		final StringDiff highDiff = new StringDiff(oldGradient, newGradient, "high");
		final StringDiff midDiff = new StringDiff(oldGradient, newGradient, "mid");
		final StringDiff lowDiff = new StringDiff(oldGradient, newGradient, "low");
		return highDiff.hasChanged || midDiff.hasChanged || lowDiff.hasChanged;
	}

	@Override
	public void destroy(@NonNull final JSONObject oldProps) {}

	/**
	 * Lays out horizontally as a target margin, the bar, then another target margin, each margin
	 * targetWidthPx wide; values are fractions of barHeightPx measured from the bottom.
	 */
	static final class VerticalProgressBarDrawable extends Drawable {
		private static final int TARGET_WIDTH_DP = 8;
		private static final int TARGET_EDGE_HEIGHT_DP = 4;
		private static final int BAR_WIDTH_DP = 25;
		private static final int BAR_EDGE_RADIUS_DP = 5;
		private static final int BAR_HEIGHT_DP = 138;
		private static final int BAR_BORDER_THICKNESS_DP = 1;
		/**
		 * Raw pixels, not dp: the bar and progress rectangles extend this far below barHeightPx so
		 * their rounded bottom corners sit below the straight bottom line.
		 */
		private static final int BAR_BOTTOM_OVERFLOW_PX = 20;
		private static final int TARGET_GRAY_DARK = Color.argb(255, 0xF4, 0xF5, 0xF7);
		private static final int TARGET_GRAY_LIGHT = Color.argb(255, 255, 255, 255);
		private static final int BAR_BACKGROUND_LIGHT_GRAY = Color.argb(255, 0xF4, 0xF5, 0xF7);
		private static final int BAR_BORDER_GRAY = Color.argb(255, 0xCC, 0xCC, 0xCC);
		private static final int[] TARGET_RANGE_GRADIENT_COLORS =
				new int[] {TARGET_GRAY_DARK, TARGET_GRAY_LIGHT, TARGET_GRAY_DARK};
		@NonNull private final RectF barRect = new RectF();
		@NonNull private final RectF barProgressRect = new RectF();
		@NonNull private final RectF targetRect = new RectF();
		@NonNull private final RectF targetEdgeRect = new RectF();
		@NonNull private final Path bottomLinePath = new Path();
		@NonNull private final Paint barBackgroundPaint;
		@NonNull private final Paint barBorderPaint;
		@NonNull private final Paint targetEdgePaint;
		@NonNull private final Paint barForegroundPaint;
		@NonNull private final Paint targetBackgroundPaint;
		private final int barWidthPx;
		private final int targetWidthPx;
		private final int targetEdgeHeightPx;
		private final int barEdgeRadiusPx;
		private final int barBorderThicknessPx;
		private final int barHeightPx;
		/**
		 * The three fractions below are kept in 0..1 by makeProgressRight.
		 */
		private float progress = 0;
		private float lowerTarget = 0;
		private float higherTarget = 0;
		/**
		 * Null until setColors() runs; until then the foreground paint gets no shader.
		 */
		private int[] mainBarGradientColors = null;

		VerticalProgressBarDrawable(@NonNull final Context context) {
			final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			this.barWidthPx = EnDrawUtil.dpToPxSize(displayMetrics, BAR_WIDTH_DP);
			this.targetWidthPx = EnDrawUtil.dpToPxSize(displayMetrics, TARGET_WIDTH_DP);
			this.targetEdgeHeightPx =
					EnDrawUtil.dpToPxSize(displayMetrics, TARGET_EDGE_HEIGHT_DP);
			this.barEdgeRadiusPx = EnDrawUtil.dpToPxSize(displayMetrics, BAR_EDGE_RADIUS_DP);
			this.barBorderThicknessPx =
					EnDrawUtil.dpToPxSize(displayMetrics, BAR_BORDER_THICKNESS_DP);
			this.barHeightPx = EnDrawUtil.dpToPxSize(displayMetrics, BAR_HEIGHT_DP);

			this.barBackgroundPaint = new Paint();
			this.barBackgroundPaint.setAntiAlias(true);
			this.barBackgroundPaint.setStyle(Paint.Style.FILL);
			this.barBackgroundPaint.setColor(BAR_BACKGROUND_LIGHT_GRAY);

			this.barBorderPaint = new Paint();
			this.barBorderPaint.setAntiAlias(true);
			this.barBorderPaint.setStyle(Paint.Style.STROKE);
			this.barBorderPaint.setColor(BAR_BORDER_GRAY);
			this.barBorderPaint.setStrokeWidth(this.barBorderThicknessPx);

			this.targetEdgePaint = new Paint();
			this.targetEdgePaint.setAntiAlias(true);
			this.targetEdgePaint.setStyle(Paint.Style.FILL);
			this.targetEdgePaint.setColor(Color.BLACK);

			this.barForegroundPaint = new Paint();
			this.barForegroundPaint.setAntiAlias(true);
			this.barForegroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.barForegroundPaint.setStrokeWidth(this.barBorderThicknessPx);

			this.targetBackgroundPaint = new Paint();
			this.targetBackgroundPaint.setAntiAlias(false);
			this.targetBackgroundPaint.setStyle(Paint.Style.FILL);
		}

		/**
		 * Rebuilds geometry and shaders for the current values, then requests a redraw; called
		 * after every setter. With barHeightPx 276 and progress 0.5, progressHeightPx is 138, so
		 * barProgressRect spans from y 138 to 296.
		 */
		private void invalidateBars() {
			final int progressHeightPx = Math.round(this.barHeightPx * this.progress);
			// Height of the band between the two targets; with higherTarget 0.8 and lowerTarget
			// 0.6 on a 276px bar this is round(55.2) = 55.
			final int targetHeightPx = Math.round(this.barHeightPx * (this.higherTarget - this.lowerTarget));

			this.barRect.set(0, 0, this.barWidthPx, this.barHeightPx + BAR_BOTTOM_OVERFLOW_PX);

			this.bottomLinePath.rewind();
			this.bottomLinePath.moveTo(0, this.barHeightPx);
			this.bottomLinePath.lineTo(this.barWidthPx, this.barHeightPx);

			// Edge markers span the full intrinsic width, so they stick out on both sides of the
			// bar.
			this.targetEdgeRect.set(0, 0, this.targetWidthPx * 2 + this.barWidthPx, this.targetEdgeHeightPx);

			this.targetRect.set(0, 0, this.targetWidthPx * 2 + this.barWidthPx, targetHeightPx);

			this.barProgressRect.set(
					0, this.barHeightPx - progressHeightPx, this.barWidthPx,
					this.barHeightPx + BAR_BOTTOM_OVERFLOW_PX
			);

			// Bar Gradient
			if (this.mainBarGradientColors != null) {
				// Coordinates are in the bar's translated space, so the gradient runs from just
				// under the top border to the bar bottom; null positions spread the three colors
				// evenly and CLAMP holds the end colors beyond that range.
				final LinearGradient gradient = new LinearGradient(
						0, this.barBorderThicknessPx, 0, this.barHeightPx, this.mainBarGradientColors,
						null, Shader.TileMode.CLAMP
				);
				this.barForegroundPaint.setShader(gradient);
			}

			// Target range gradient box
			final LinearGradient gradient = new LinearGradient(
					0, this.barBorderThicknessPx, 0, targetHeightPx,
					TARGET_RANGE_GRADIENT_COLORS, null, Shader.TileMode.CLAMP
			);
			this.targetBackgroundPaint.setShader(gradient);
			invalidateSelf();
		}

		@Override
		public void draw(@NonNull final Canvas canvas) {
			// Converts the bottom-based fractions to top-based y offsets; with the 276px example,
			// 0.8 gives 55 and 0.6 gives 110, so the 55px target band ends exactly at the lower
			// edge.
			final int higherTargetTopPx = Math.round(this.barHeightPx * (1.0f - this.higherTarget));
			final int lowerTargetTopPx = Math.round(this.barHeightPx * (1.0f - this.lowerTarget));
			final int targetWidthPx = this.targetWidthPx;

			// upper target region
			if (this.higherTarget != 0) {
				canvas.save();
				canvas.translate(0, higherTargetTopPx);
				canvas.drawRect(this.targetRect, this.targetBackgroundPaint);
				canvas.drawRect(this.targetEdgeRect, this.targetEdgePaint);
				canvas.restore();
			}

			// lower target region
			if (this.lowerTarget != 0) {
				canvas.save();
				canvas.translate(0, lowerTargetTopPx);
				canvas.drawRect(this.targetEdgeRect, this.targetEdgePaint);
				canvas.restore();
			}

			// bar itself
			canvas.save();
			// Shifts right past the left target margin and down by the border thickness so the top
			// stroke is not cut off.
			canvas.translate(targetWidthPx, this.barBorderThicknessPx);
			canvas.drawRoundRect(this.barRect, this.barEdgeRadiusPx, this.barEdgeRadiusPx, this.barBorderPaint);
			canvas.drawRoundRect(this.barRect, this.barEdgeRadiusPx, this.barEdgeRadiusPx, this.barBackgroundPaint);
			// Zero progress skips the foreground entirely rather than drawing an empty rect.
			if (this.progress != 0) {
				canvas.drawRoundRect(this.barProgressRect, this.barEdgeRadiusPx, this.barEdgeRadiusPx, this.barForegroundPaint);
			}
			// straight bottom border line across the bar
			canvas.drawPath(this.bottomLinePath, this.barBorderPaint);
			canvas.restore();
		}

		@Override
		public void setAlpha(final int alpha) {
			// no-op
		}

		@Override
		public void setColorFilter(final ColorFilter colorFilter) {
			// no-op
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the side margins outside the bands and markers are
			// left undrawn.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getIntrinsicWidth() {
			// The bar plus one target margin on each side.
			return this.barWidthPx + (this.targetWidthPx * 2);
		}

		@Override
		public int getIntrinsicHeight() {
			// Excludes BAR_BOTTOM_OVERFLOW_PX, so the overflow lies below the measured height.
			return this.barHeightPx + this.barBorderThicknessPx;
		}

		public void setProgress(final float progress) {
			this.progress = makeProgressRight(progress);
			invalidateBars();
		}

		public void setColors(final int[] colors) {
			this.mainBarGradientColors = colors;
			invalidateBars();
		}

		void setHigherTarget(final float progress) {
			this.higherTarget = makeProgressRight(progress);
			invalidateBars();
		}

		void setLowerTarget(final float progress) {
			this.lowerTarget = makeProgressRight(progress);
			invalidateBars();
		}

		/**
		 * Clamps to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0.
		 */
		private static float makeProgressRight(final float progress) {
			if (progress > 1) {
				return 1;
			} else if (progress < 0) {
				return 0;
			} else {
				return progress;
			}
		}
	}
}
