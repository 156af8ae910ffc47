/*
 * Shows a page whose content an Orchestrator builds from JSON render messages inside a custom
 * three-part layout. The page creates its fragment once and links it back, and render() posts each
 * message to the UI thread. The fragment builds a new Orchestrator each time its view is created,
 * passes it back presses and keyboard visibility, and destroys it along with the view. The layout
 * stacks the content area, a focuser bar and an optional input area from top to bottom, and paints
 * fading shadows at the focuser's edges.
 */
package com.jalriro.page.vdom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.vdom.render.Orchestrator;
import com.jalriro.util.viewholder.HandleHolder;

import org.json.JSONObject;

public class VirtualDomPage extends BasePage {
    private final VirtualDomFragment fragment;

    public VirtualDomPage() {
        super();

        fragment = new VirtualDomFragment();
        fragment.parent = this;
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    public void render(final JSONObject obj) {
        // The holder is read inside the posted lambda, not when render is called. A message
        // therefore goes to the orchestrator present when the UI thread runs it, even if the view
        // was recreated in between.
        EventLoop.runOnUiThread(() ->
            fragment.orchestratorHolder.withHandle(orchestrator -> orchestrator.render(obj))
        );
    }

    public static class VirtualDomFragment extends BaseFragment {
        VirtualDomPage parent;
        HandleHolder<Orchestrator> orchestratorHolder = new HandleHolder<>();
        /**
         * Kept on the fragment rather than on any orchestrator, so a view created later starts its
         * new Orchestrator with the last reported keyboard state instead of hidden.
         */
        private boolean isKeyboardVisible = false;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            VirtualDomLayout parentView = new VirtualDomLayout(inflater.getContext());
            // Each new view gets a new Orchestrator bound to that view's three roots and seeded
            // with the recorded keyboard state.
            orchestratorHolder.setHandle(new Orchestrator(parentView.vdomRoot, parentView.focuserRoot, parentView.customInputMethodRoot, isKeyboardVisible));
            return parentView;
        }

        @Override
        public boolean onBack() {
            Orchestrator orchestrator = orchestratorHolder.getHandle();
            // With no orchestrator the base fragment decides; otherwise the orchestrator's answer
            // is returned unchanged.
            if (orchestrator == null) {
                return super.onBack();
            }
            return orchestrator.onBack();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Orchestrator orchestrator = orchestratorHolder.getHandle();
            if (orchestrator != null) {
                orchestrator.destroy();
            }
            orchestratorHolder.destroy();
        }

        @Override
        public void onKeyboardVisibilityChanged(boolean isVisible) {
            // Recorded before the null check so the state is kept even when no orchestrator exists
            // yet; onCreateView hands it to the next one.
            isKeyboardVisible = isVisible;
            Orchestrator orchestrator = orchestratorHolder.getHandle();
            if (orchestrator != null) {
                orchestrator.setKeyboardVisibility(isVisible);
            }
        }
    }

    public static class VirtualDomLayout extends ViewGroup {

        private static final float SHADOW_TOP_HEIGHT = 80f;
        private static final float SHADOW_BOTTOM_HEIGHT = 8f;

        /**
         * Both are black: the lightest is fully transparent and the darkest has alpha 30 of 255,
         * and each shadow fades between the two.
         */
        private static final int SHADE_LIGHTEST = Color.argb(0, 0, 0, 0);
        private static final int SHADE_DARKEST = Color.argb(30, 0, 0, 0);

        private final int shadowTopHeight;
        private final int shadowBottomHeight;

        private final Paint shadowTopPaint;
        private final Paint shadowBottomPaint;

        @NonNull public final FrameLayout vdomRoot;
        @NonNull public final LinearLayout focuserRoot;

        @NonNull public final FrameLayout customInputMethodRoot;

        public VirtualDomLayout(Context context) {
            super(context);
            // ViewGroup skips onDraw by default, so without this the shadows would never be
            // painted.
            setWillNotDraw(false);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Converts dp to pixels for this display: at density 2.0 the 80dp top shadow becomes
            // 160px and the 8dp bottom one 16px, rounded to whole pixels.
            shadowTopHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_TOP_HEIGHT, metrics));
            shadowBottomHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_BOTTOM_HEIGHT, metrics));

            shadowTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // The top gradient is darkest at its bottom edge, which onDraw places on the focuser's
            // top. The bottom gradient runs the other way, darkest where it meets the focuser's
            // bottom.
            shadowTopPaint.setShader(shadow(shadowTopHeight, new int[]{SHADE_LIGHTEST, SHADE_DARKEST}));

            shadowBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            shadowBottomPaint.setShader(shadow(shadowBottomHeight, new int[]{SHADE_DARKEST, SHADE_LIGHTEST}));

            vdomRoot = new FrameLayout(context);
            // Inflated with this view as parent but not attached, so it gets layout params suited
            // to this view, while addView below does the attaching.
            focuserRoot = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.page_virtual_dom_focuser, this, false);
            customInputMethodRoot = new FrameLayout(context);

            addView(vdomRoot);
            addView(focuserRoot);
            addView(customInputMethodRoot);

            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // With the focuser gone, the content fills everything and the input area is neither
            // measured nor laid out.
            if (focuserRoot.getVisibility() == GONE) {
                vdomRoot.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            } else {
                // Measure the focuser first; the other roots share the height it leaves
                focuserRoot.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );

                int remainingHeight = height - focuserRoot.getMeasuredHeight();

                if (customInputMethodRoot.getVisibility() != GONE) {
                    // The focuser and input share the lower half: a height of 1000 with a 100
                    // focuser gives the input 1000/2 - 100 = 400 and leaves the content 1000 - 100
                    // - 400 = 500.
                    int customInputMethodHeight = (height / 2) - focuserRoot.getMeasuredHeight();
                    customInputMethodRoot.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(customInputMethodHeight, MeasureSpec.EXACTLY)
                    );

                    remainingHeight -= customInputMethodHeight;
                }

                vdomRoot.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY)
                );
            }

            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            // Children are placed in stack order from their measured heights: with the numbers
            // above, the content spans 0 to 500, the focuser 500 to 600 and the input 600 to 1000.
            if (focuserRoot.getVisibility() == GONE) {
                vdomRoot.layout(0, 0, width, height);
            } else {
                int vdomBottom = vdomRoot.getMeasuredHeight();
                int focuserBottom = vdomBottom + focuserRoot.getMeasuredHeight();

                vdomRoot.layout(0, 0, width, vdomBottom);
                focuserRoot.layout(0, vdomBottom, width, focuserBottom);

                if (customInputMethodRoot.getVisibility() != GONE) {
                    customInputMethodRoot.layout(0, focuserBottom, width, height);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (focuserRoot.getVisibility() == GONE) return;

            canvas.save();
            // The band ends at the focuser's top: a focuser at 500 with a 160px band is shaded
            // from 340 to 500, over the bottom of the content area.
            canvas.translate(0, focuserRoot.getTop() - shadowTopHeight);
            canvas.drawRect(0, 0, getWidth(), shadowTopHeight, shadowTopPaint);
            canvas.restore();

            // Drawn only when the input area is shown, starting at the focuser's bottom edge and
            // reaching shadowBottomHeight pixels into the input area.
            if (customInputMethodRoot.getVisibility() != GONE) {
                canvas.save();
                canvas.translate(0, focuserRoot.getBottom());
                canvas.drawRect(0, 0, getWidth(), shadowBottomHeight, shadowBottomPaint);
                canvas.restore();
            }
        }

        /**
         * Runs vertically from y 0 to height in the canvas's own coordinates, which is why onDraw
         * translates the canvas first. Null positions spread the colors evenly, and CLAMP repeats
         * the end colors beyond that range.
         */
        private static LinearGradient shadow(int height, @NonNull int[] colors) {
            return new LinearGradient(
                0, 0, 0, height,
                colors, null,
                Shader.TileMode.CLAMP
            );
        }
    }
}
