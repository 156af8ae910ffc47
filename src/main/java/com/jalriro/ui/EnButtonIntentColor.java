/*
 * Maps what a button does (cancel, edit, save, delete, primary or neutral) to the Button2Color it
 * is drawn with, so callers can pick a color by the button's purpose.
 */
package com.jalriro.ui;

public enum EnButtonIntentColor {
    cancel {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.black;
        }
    },
    edit {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.blue;
        }
    },
    save {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.green;
        }
    },
    delete {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.red;
        }
    },
    primary {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.primary;
        }
    },
    neutral {
        @Override
        public EnButton2.Button2Color getButtonColor() {
            return EnButton2.Button2Color.gray;
        }
    };

    /**
     * Each constant returns one fixed Button2Color without consulting any context or state.
     */
    public abstract EnButton2.Button2Color getButtonColor();
}
