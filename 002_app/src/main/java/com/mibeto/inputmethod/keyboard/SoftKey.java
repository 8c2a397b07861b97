package com.mibeto.inputmethod.keyboard;

import android.graphics.drawable.Drawable;

/**
 * One key of the soft keyboard: the key code it sends, its label or icon and how its text is drawn.
 * keyState holds the key's state; a toggle key keeps its current state id in the low byte.
 */
public class SoftKey {
    protected int keyState;
    private int keyCode;
    private String keyLabel;
    private Drawable keyIcon;
    private int textColor = 0xFFFFFFFF;
    private float textSize = 18f;

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }

    public Drawable getKeyIcon() {
        return keyIcon;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
