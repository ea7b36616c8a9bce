package com.htc.drawingboard.drawing;

/**
 * Mutable settings for one pen type: type index, color, size, color-bar position and whether it is
 * the selected pen. Setters store values as given, with no validation.
 */
public class PenData {

    boolean isSelected = false;
    int mPenTypeIndex;
    int mPenColor;
    int mPenSize;
    /**
     * Color-bar value that mPenColor was converted from; DrawViewManager updates both together.
     */
    double mColorBarPercentage;

    public PenData(int typeIdx, int size, int color, double Bpercentage) {
        mPenSize = size;
        mPenTypeIndex = typeIdx;
        mPenColor = color;
        mColorBarPercentage = Bpercentage;
    }

    public void setColor(int color) {
        mPenColor = color;
    }

    public void setColorBarState(double state) {
        mColorBarPercentage = state;
    }

    public void setPenSize(int size) {
        mPenSize = size;
    }

    public void setIsSelected(boolean bValue) {
        isSelected = bValue;
    }

    public int getColor() {
        return mPenColor;
    }

    public double getColorBarState() {
        return mColorBarPercentage;
    }

    public int getTypeIndex() {
        return mPenTypeIndex;
    }

    public int getPenSize() {
        return mPenSize;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

}
