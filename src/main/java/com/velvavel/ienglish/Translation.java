/*
 * Holds one translation text and whether it is ticked.
 */
package com.velvavel.ienglish;

class Translation {
    String text;
    boolean selected;

    Translation(String newText, boolean isSelected) {
        text = newText;
        selected = isSelected;
    }
}
