/*
 * Callback interface with a single no-argument method, handleSlide.
 */
package com.selvezo.enurse.view;

public interface SlideButtonListener {
    void handleSlide();
}
