/*
 * Drives a confirmation screen built on the picture viewer. Script-facing setters on ConfirmPage
 * pass each change to EventLoop.runOnUiThread, which then writes text, picture, button and layout
 * state into the one ConfirmPageFragment made with the page. The fragment places its yes/no
 * buttons by picking one of three prebuilt layout-param pairs, based on the screen configuration,
 * the device rotation from an OrientationManager and the stored orientation preference. A row of
 * bottom buttons is rebuilt from a JSON spec, and taps on yes, no or a bottom button go back as
 * named events through triggerEvent.
 */
package com.jalriro.page;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalriro.R;
import com.jalriro.jsenv.EventLoop;
import com.jalriro.jsenv.JsEnv;
import com.jalriro.model.picture.Picture;
import com.jalriro.page.internal.BaseFragment;
import com.jalriro.page.internal.BasePage;
import com.jalriro.page.internal.pictureviewer.PictureViewerFragment;
import com.jalriro.ui.EnToolbarButton;
import com.jalriro.util.OrientationManager;
import com.jalriro.util.UiOrientation;
import com.jalriro.util.viewholder.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmPage extends BasePage {
    private ConfirmPageFragment fragment;

    /**
     * The fragment is created once per page and linked back to it here, so every setter below
     * targets this same instance.
     */
    public ConfirmPage() {
        this.fragment = new ConfirmPageFragment();
        this.fragment.setParent(this);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * Each setter hands its work to EventLoop.runOnUiThread instead of touching the fragment
     * directly, so values are applied later, inside the posted runnable.
     */
    public void setBack(final String label, final String icon, final boolean enabled) {
        EventLoop.runOnUiThread(() -> fragment.setBack(label, icon, enabled));
    }

    public void setButton(final String label, final String colorStr, final boolean enabled) {
        // colorStr must exactly match a PictureViewerButtonColor constant name. valueOf throws
        // IllegalArgumentException for anything else, and that happens inside the posted runnable,
        // not in the caller.
        EventLoop.runOnUiThread(() -> fragment.setButton(label, PictureViewerFragment.PictureViewerButtonColor.valueOf(colorStr).getButtonColor(), enabled));
    }

    public void setRotate(final boolean rotateEnabled) {
        EventLoop.runOnUiThread(() -> fragment.setRotate(rotateEnabled));
    }

    public void setPicture(final JSONObject data) {
        // The Picture is built from data only when the runnable runs, so changes made to data
        // before then are seen.
        EventLoop.runOnUiThread(() -> fragment.setPicture(new Picture(data)));
    }

    public void setMessage(final String message) {
        EventLoop.runOnUiThread(() -> fragment.message.withView((text) -> ViewHolder.setTextHelper(text, message)));
    }

    public void setQuestion(final String question_yes, final String question_no) {
        EventLoop.runOnUiThread(() -> {
            fragment.question_yes.withView((text) -> ViewHolder.setTextHelper(text, question_yes));
            fragment.question_no.withView((text) -> ViewHolder.setTextHelper(text, question_no));
        });
    }

    public void setButtonOrientation(final String buttonOrientationStr) {
        EventLoop.runOnUiThread(() -> {
            // Only the preference is stored here. The buttons move when updateYesNoButtons next
            // runs, at the next orientation callback or configuration change. Null falls back to
            // right, and any other string must name an OrientationPreference constant.
            fragment.orientation_preference = buttonOrientationStr == null ? UiOrientation.OrientationPreference.right : UiOrientation.OrientationPreference.valueOf(buttonOrientationStr);
        });
    }

    public void setTopText(final String topText) {
        EventLoop.runOnUiThread(() -> {
            fragment.top_text.withView((txtTv) -> ViewHolder.setTextHelper(txtTv, topText));
        });
    }

    public void setBottomTextButton(final String bottomTextButton) {
        EventLoop.runOnUiThread(() -> {
            fragment.bottom_text_button.withView((btnTv) -> ViewHolder.setTextHelper(btnTv, bottomTextButton));
        });
    }

    public void setBottomButtons(final JSONArray buttons) {
        EventLoop.runOnUiThread(() -> {
            // The spec is kept on the fragment so onCreateView can build the row later. If the row
            // view does not exist yet, updateBottomButtons returns without doing anything.
            fragment.spec_bottom_buttons = buttons;
            fragment.updateBottomButtons();
        });
    }

    /**
     * Extends the picture viewer with message, question and top/bottom texts plus movable yes/no
     * buttons. Its view holders are filled in onCreateView and written by the page's setters.
     */
    public static class ConfirmPageFragment extends PictureViewerFragment {
        public ConfirmPageFragment() {
            // The listener records the rotation and then re-applies placement against the current
            // configuration. When getResources() yields null it returns early, so only
            // deviceOrientation is updated.
            orientationChangeListener = (new_orientation, flipped) -> {
                deviceOrientation = new_orientation;
                Resources resources = getResources();
                if (resources == null) {
                    return;
                }
                updateYesNoButtons(resources.getConfiguration(), deviceOrientation);
            };
        }

        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        ) {
            View ret = inflater.inflate(R.layout.page_confirm, container, false);
            message.setView(ret.findViewById(R.id.page_confirm_message));
            // Yes and no report taps as the events question-yes and question-no, with no payload.
            question_yes.setView(ret.findViewById(R.id.page_confirm_question_yes)).setOnClickListener((_v)->triggerEvent("question-yes", null));
            question_no.setView(ret.findViewById(R.id.page_confirm_question_no)).setOnClickListener((_v)->triggerEvent("question-no", null));
            top_text.setView(ret.findViewById(R.id.page_confirm_top_text));
            bottom_text_button.setView(ret.findViewById(R.id.page_confirm_bottom_text_button));

            // The three pairs below share one square size. Each button gets skipMedium on the side
            // facing the centre guide or bottom row, and skipLarge on the side facing away from
            // it.
            Resources res = ret.getResources();
            int buttonSize = res.getDimensionPixelSize(R.dimen.confirmSmallButtonSize);
            int buttonTopBottomMargin = res.getDimensionPixelSize(R.dimen.skipMedium);
            int buttonLeftRightMargin = res.getDimensionPixelSize(R.dimen.skipLarge);

            // Left pair: both buttons sit on the left edge, yes just above the centre guide and no
            // just below it, so together they straddle the middle.
            RelativeLayout.LayoutParams rec_yes_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            rec_yes_lp.setMargins(buttonLeftRightMargin, 0, 0, buttonTopBottomMargin);
            rec_yes_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rec_yes_lp.addRule(RelativeLayout.ABOVE, R.id.page_confirm_centerguide);

            RelativeLayout.LayoutParams rec_no_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            rec_no_lp.setMargins(buttonLeftRightMargin, buttonTopBottomMargin, 0, 0);
            rec_no_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rec_no_lp.addRule(RelativeLayout.BELOW, R.id.page_confirm_centerguide);

            left_layout = new YesNoButtonLayout(rec_yes_lp, rec_no_lp);

            // Bottom pair: both sit above the bottom-button row, yes right of the guide and no
            // left of it. alignWithParent makes RelativeLayout use the parent's edge when an
            // anchor view is gone.
            RelativeLayout.LayoutParams bot_yes_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            bot_yes_lp.setMargins(buttonTopBottomMargin, 0, 0, buttonLeftRightMargin);
            bot_yes_lp.addRule(RelativeLayout.ABOVE, R.id.page_confirm_bottom_buttons);
            bot_yes_lp.alignWithParent = true;
            bot_yes_lp.addRule(RelativeLayout.RIGHT_OF, R.id.page_confirm_centerguide);

            RelativeLayout.LayoutParams bot_no_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            bot_no_lp.setMargins(0, 0, buttonTopBottomMargin, buttonLeftRightMargin);
            bot_no_lp.addRule(RelativeLayout.ABOVE, R.id.page_confirm_bottom_buttons);
            bot_no_lp.alignWithParent = true;
            bot_no_lp.addRule(RelativeLayout.LEFT_OF, R.id.page_confirm_centerguide);

            bottom_layout = new YesNoButtonLayout(bot_yes_lp, bot_no_lp);

            // Right pair mirrors the left pair against the right edge.
            RelativeLayout.LayoutParams right_yes_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            right_yes_lp.setMargins(0, 0, buttonLeftRightMargin, buttonTopBottomMargin);
            right_yes_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            right_yes_lp.addRule(RelativeLayout.ABOVE, R.id.page_confirm_centerguide);

            RelativeLayout.LayoutParams right_no_lp = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
            right_no_lp.setMargins(0, buttonTopBottomMargin, buttonLeftRightMargin, 0);
            right_no_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            right_no_lp.addRule(RelativeLayout.BELOW, R.id.page_confirm_centerguide);

            right_layout = new YesNoButtonLayout(right_yes_lp, right_no_lp);

            bottom_buttons = ret.findViewById(R.id.page_confirm_bottom_buttons);
            // Builds the bottom row from any spec that setBottomButtons stored before this view
            // existed. No yes/no placement is applied here; updateYesNoButtons runs only from the
            // listener and onConfigurationChanged.
            updateBottomButtons();

            // A new manager is made for each view. onResume enables it and onPause disables it,
            // and in the fragment lifecycle both come after this method.
            orientationManager = new OrientationManager(inflater.getContext(), orientationChangeListener);

            return super.onCreateView(inflater, container, savedInstanceState, ret);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // With the reference cleared, the null checks make onResume and onPause skip the
            // manager until a new view is created.
            orientationManager = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            if (orientationManager != null) {
                orientationManager.disable();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (orientationManager != null) {
                orientationManager.enable();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration config) {
            super.onConfigurationChanged(config);
            // Uses the last rotation recorded by the listener, because Configuration.orientation
            // only tells portrait from landscape, not which way the device is turned.
            updateYesNoButtons(config, deviceOrientation);
        }

        private YesNoButtonLayout left_layout;
        private YesNoButtonLayout bottom_layout;
        private YesNoButtonLayout right_layout;

        // Device rotation in degrees
        private int deviceOrientation = 0;
        private UiOrientation.OrientationPreference orientation_preference = UiOrientation.OrientationPreference.right;

        private OrientationManager.OrientationChangeListener orientationChangeListener;
        private OrientationManager orientationManager = null;


        /**
         * Portrait follows orientation_preference, and any value other than left or bottom goes
         * right. Landscape ignores the preference and follows the rotation: 90 degrees gives the
         * left pair, 270 the right pair, and any other angle such as 0 or 180 leaves the buttons
         * where they are. Other configuration orientations change nothing.
         */
        private void updateYesNoButtons(Configuration config, int deviceOrientation) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                switch (orientation_preference) {
                    case left:
                        applyYesNoButtons(left_layout);
                        break;
                    case bottom:
                        applyYesNoButtons(bottom_layout);
                        break;
                    case right:
                    default:
                        applyYesNoButtons(right_layout);
                        break;
                }
            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (deviceOrientation == 90) {
                    applyYesNoButtons(left_layout);
                } else if (deviceOrientation == 270) {
                    applyYesNoButtons(right_layout);
                }
            }
        }

        /**
         * Gives each button its params from the pair and skips a button whose holder has no view.
         * setLayoutParams also requests a new layout pass.
         */
        private void applyYesNoButtons(YesNoButtonLayout layout) {
            TextView tv_yes = question_yes.getView();
            TextView tv_no = question_no.getView();
            if (tv_yes != null) {
                tv_yes.setLayoutParams(layout.yes_lp);
            }
            if (tv_no != null) {
                tv_no.setLayoutParams(layout.no_lp);
            }
        }

        /**
         * The holders start empty and receive their views in onCreateView; the page's setters
         * reach the text views only through them.
         */
        private ViewHolder<TextView> message = new ViewHolder<>();
        private ViewHolder<TextView> question_yes = new ViewHolder<>();
        private ViewHolder<TextView> question_no = new ViewHolder<>();
        private ViewHolder<TextView> top_text = new ViewHolder<>();
        private ViewHolder<TextView> bottom_text_button = new ViewHolder<>();
        private JSONArray spec_bottom_buttons = null;
        private LinearLayout bottom_buttons = null;

        /**
         * Needs both the stored spec and the row view, so it is called from setBottomButtons and
         * from onCreateView and takes effect on whichever comes last. The row is emptied first, so
         * repeated calls replace the buttons rather than add to them.
         */
        private void updateBottomButtons() {
            if (spec_bottom_buttons == null || bottom_buttons == null) {
                return;
            }

            bottom_buttons.removeAllViews();
            Context context = bottom_buttons.getContext();
            Resources resources = bottom_buttons.getResources();
            int buttonHeight = resources.getDimensionPixelSize(R.dimen.confirmLargeButtonSize);
            int buttonRightMargin = resources.getDimensionPixelSize(R.dimen.skipMedium);

            // One handler serves every button. It reads the event name from the JSON object stored
            // as the clicked view's tag.
            View.OnClickListener clickHandler = v -> triggerEvent(JsEnv.nonNullString((JSONObject) v.getTag(), "event"), null);

            for (int i = 0, n = spec_bottom_buttons.length(); i < n; ++i) {
                JSONObject a = spec_bottom_buttons.optJSONObject(i);
                // The icon string must exactly name a BottomButtonIcon constant. Otherwise valueOf
                // throws IllegalArgumentException and the buttons after it are not added.
                EnToolbarButton btn = new EnToolbarButton(context,
                        ContextCompat.getDrawable(context,
                                BottomButtonIcon.valueOf(JsEnv.nonNullString(a, "icon")).getDrawableID()),
                        JsEnv.nonNullString(a, "label"),
                        EnToolbarButton.EnToolbarButtonStyle.faded_black);
                btn.setTag(a);
                btn.setOnClickListener(clickHandler);
                // Zero width with weight 1 splits the row evenly: with three specs, each button
                // gets a third of the row width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                btn.setLayoutParams(lp);
                bottom_buttons.addView(btn);
            }
        }
    }

    /**
     * Holds the params for the yes and no buttons in one placement; both references are final.
     */
    private static class YesNoButtonLayout {
        private YesNoButtonLayout(RelativeLayout.LayoutParams yes_lp, RelativeLayout.LayoutParams no_lp) {
            this.yes_lp = yes_lp;
            this.no_lp = no_lp;
        }

        final RelativeLayout.LayoutParams yes_lp, no_lp;
    }

    /**
     * Maps the icon names used in bottom-button specs to drawable resources. Names are matched
     * case-sensitively by valueOf.
     */
    enum BottomButtonIcon {
        microphone {
            @Override
            public int getDrawableID() {
                return R.drawable.sketch_toolbar_edit;
            }
        },
        play {
            @Override
            public int getDrawableID() {
                return R.drawable.sketch_toolbar_close;
            }
        },
        edit {
            @Override
            public int getDrawableID() {
                return R.drawable.item_bar_edit;
            }
        },
        datatag {
            @Override
            public int getDrawableID() {
                return R.drawable.item_bar_tag;
            }
        },
        note {
            @Override
            public int getDrawableID() {
                return R.drawable.item_bar_notes;
            }
        },
        box {
            @Override
            public int getDrawableID() {
                return R.drawable.item_bar_box;
            }
        },
        disposition {
            @Override
            public int getDrawableID() {
                return R.drawable.item_bar_disposition;
            }
        };

        public abstract int getDrawableID();
    }
}
