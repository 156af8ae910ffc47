/*
 * Maps each icon name to a drawable resource through a per-constant getResourceId override;
 * arrow_down uses the same vdom_arrow_down resource that LineSpan draws for its drop-down icon.
 */
package com.jalriro.page.vdom.ui;

import androidx.annotation.DrawableRes;

import com.jalriro.R;

/**
 * An enumeration of monochrome icon drawable resources.
 */
public enum MonochromeIcon {
    arrow_down {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_arrow_down;
        }
    },
    arrow_up {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_arrow_up;
        }
    },
    circle_plus {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_circle_plus;
        }
    },
    circle_minus {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_circle_minus;
        }
    },
    placeholder {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_placeholder;
        }
    },
    arrow_left {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_arrow_left;
        }
    },
    arrow_right {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_arrow_right;
        }
    },
    add_plus {
        @Override
        public int getResourceId() {
            return R.drawable.vdom_add_plus;
        }
    };

    /**
     * Abstract, so each constant must supply its own body; a new constant without one does not
     * compile.
     */
    @DrawableRes
    public abstract int getResourceId();
}
