/*
 * Holds the AR overlay settings: colors, line widths, header sizing and text, show mode, location
 * type, AR mode, result timing and limits. Several sizes are stored scaled: setters multiply the
 * given value and getters divide by the same factor, so a value set and then read comes back
 * unchanged, while the public fields hold the scaled figure. Header height and header text heights
 * use a factor of 2.5, and margins and line widths use 2. The fields are public, so writing one
 * directly skips the scaling.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

public class SyledexArConfig {
  public int selectedLocationColor = CameraDefaults.successColor;
  public int nonSelectedLocationLineColor = CameraDefaults.errorColor;
  /**
   * Stored scaled by 2, so these defaults read back as 2.5 from the width getters.
   */
  public float nonSelectedLocationLineWidth = 5.f;
  public float selectedLocationLineWidth = 5.f;

  /**
   * Stored scaled by 2.5: the default 49.4 reads back as 19.76 from getHeaderHeight.
   */
  public float headerHeight = 49.4f;
  /**
   * Text heights are stored scaled by 2.5, so these defaults read back as 16 and 7.
   */
  public float headerMaxTextHeight = 40f;
  public float headerMinTextHeight = 17.5f;
  /**
   * Margins are stored scaled by 2; these defaults read back as 5 and 3.
   */
  public float headerHorizontalTextMargin = 10f;
  public float headerVerticalTextMargin = 6f;
  public int headerTextColorSelected = Color.BLACK;
  public int headerTextColorNonSelected = Color.WHITE;
  public SyledexARHeaderShowMode headerShowMode = CameraDefaults.defaultArHeaderShowMode;
  public SyledexARLocationType locationType = CameraDefaults.defaultArLocationType;
  public SyledexARMode arMode = CameraDefaults.defaultArMode;
  /**
   * Returned unchanged; unlike the sizes above, timing values are not scaled.
   */
  public int resultDisappearanceDelayMs = 800;
  public float locationTransitionSpeed = 0.3f;
  public SyledexAROverlayRefresh overlayRefresh = CameraDefaults.defaultArOverlayRefresh;
  public boolean doubleTapToFreezeEnabled = true;
  public String headerTextFormat = "[barcode_text]";
  public boolean imageResultEnabled = false;
  public boolean barcodeThumbnailOnResult = false;
  public int resultLimit = CameraDefaults.defaultIndex;
  /**
   * Boxed, and the primitive getters unbox them, so these fields must not be set to null.
   */
  public Boolean continueScanningOnLimit = CameraDefaults.defaultEnabled;
  public Boolean emitResultsAtSessionEndOnly = CameraDefaults.defaultDisabled;

  public SyledexARMode getARMode() {
    return arMode;
  }

  public boolean getContinueScanningOnLimit() {
    return continueScanningOnLimit;
  }

  public boolean getEmitResultsAtSessionEndOnly() {
    return emitResultsAtSessionEndOnly;
  }

  /**
   * Undoes the 2.5 scaling in setHeaderHeight: after setHeaderHeight(20) the field holds 50 and
   * this returns 20.
   */
  public float getHeaderHeight() {
    return headerHeight / 2.5f;
  }

  /**
   * Divides by 2, the factor that setHeaderHorizontalTextMargin applies.
   */
  public float getHeaderHorizontalTextMargin() {
    return headerHorizontalTextMargin / 2.f;
  }

  public float getHeaderMaxTextHeight() {
    return headerMaxTextHeight / 2.5f;
  }

  public float getHeaderMinTextHeight() {
    return headerMinTextHeight / 2.5f;
  }

  public SyledexARHeaderShowMode getHeaderShowMode() {
    return headerShowMode;
  }

  public int getHeaderTextColorNonSelected() {
    return headerTextColorNonSelected;
  }

  public int getHeaderTextColorSelected() {
    return headerTextColorSelected;
  }

  public String getHeaderTextFormat() {
    return headerTextFormat;
  }

  public float getHeaderVerticalTextMargin() {
    return headerVerticalTextMargin / 2.f;
  }

  public float getLocationTransitionSpeed() {
    return locationTransitionSpeed;
  }

  public SyledexARLocationType getLocationType() {
    return locationType;
  }

  public int getNonSelectedLocationColor() {
    return nonSelectedLocationLineColor;
  }

  /**
   * Example: setNonSelectedLocationLineWidth(3) stores 6 and this returns 3.
   */
  public float getNonSelectedLocationLineWidth() {
    return nonSelectedLocationLineWidth / 2.f;
  }

  public SyledexAROverlayRefresh getOverlayRefresh() {
    return overlayRefresh;
  }

  public int getResultDisappearanceDelayMs() {
    return resultDisappearanceDelayMs;
  }

  public int getResultLimit() {
    return resultLimit;
  }

  public int getSelectedLocationColor() {
    return selectedLocationColor;
  }

  public float getSelectedLocationLineWidth() {
    return selectedLocationLineWidth / 2.f;
  }

  public boolean isBarcodeThumbnailOnResultEnabled() {
    return barcodeThumbnailOnResult;
  }

  public boolean isDoubleTapToFreezeEnabled() {
    return doubleTapToFreezeEnabled;
  }

  public boolean isImageResultEnabled() {
    return imageResultEnabled;
  }

  /**
   * Replaces the AR mode with the given value; no other field changes.
   */
  public void setARModeEnabled(SyledexARMode arModeType) {
    this.arMode = arModeType;
  }

  public void setBarcodeThumbnailOnResultEnabled(boolean enabled) {
    this.barcodeThumbnailOnResult = enabled;
  }

  public void setContinueScanningOnLimit(boolean enabled) {
    this.continueScanningOnLimit = enabled;
  }

  public void setDoubleTapToFreezeEnabled(boolean enabled) {
    this.doubleTapToFreezeEnabled = enabled;
  }

  public void setEmitResultsAtSessionEndOnly(boolean enabled) {
    this.emitResultsAtSessionEndOnly = enabled;
  }

  /**
   * Stores the height times 2.5; getHeaderHeight divides it back.
   */
  public void setHeaderHeight(float height) {
    this.headerHeight = height * 2.5f;
  }

  public void setHeaderHorizontalTextMargin(float margin) {
    this.headerHorizontalTextMargin = margin * 2.f;
  }

  /**
   * Same 2.5 factor as the header height; getHeaderMaxTextHeight divides it back.
   */
  public void setHeaderMaxTextHeight(float height) {
    this.headerMaxTextHeight = height * 2.5f;
  }

  public void setHeaderMinTextHeight(float height) {
    this.headerMinTextHeight = height * 2.5f;
  }

  public void setHeaderShowMode(SyledexARHeaderShowMode mode) {
    this.headerShowMode = mode;
  }

  public void setHeaderTextColorNonSelected(int color) {
    this.headerTextColorNonSelected = color;
  }

  public void setHeaderTextColorSelected(int color) {
    this.headerTextColorSelected = color;
  }

  public void setHeaderTextFormat(String format) {
    this.headerTextFormat = format;
  }

  /**
   * Stores the margin times 2, matching the halving in getHeaderVerticalTextMargin.
   */
  public void setHeaderVerticalTextMargin(float margin) {
    this.headerVerticalTextMargin = margin * 2.f;
  }

  public void setImageResultEnabled(boolean enabled) {
    this.imageResultEnabled = enabled;
  }

  /**
   * Stored and returned as given, with no scaling or range check.
   */
  public void setLocationTransitionSpeed(float value) {
    this.locationTransitionSpeed = value;
  }

  public void setLocationType(SyledexARLocationType locationType) {
    this.locationType = locationType;
  }

  public void setNonSelectedLocationColor(int color) {
    this.nonSelectedLocationLineColor = color;
  }

  public void setNonSelectedLocationLineWidth(float width) {
    this.nonSelectedLocationLineWidth = width * 2.f;
  }

  public void setOverlayRefresh(SyledexAROverlayRefresh refresh) {
    this.overlayRefresh = refresh;
  }

  public void setResultDisappearanceDelayMs(int ms) {
    this.resultDisappearanceDelayMs = ms;
  }

  /**
   * Stored as given, with no range check.
   */
  public void setResultLimit(int value) {
    this.resultLimit = value;
  }

  public void setSelectedLocationColor(int color) {
    this.selectedLocationColor = color;
  }

  /**
   * Stores the width times 2; getSelectedLocationLineWidth halves it, so the default field value 5
   * reads back as 2.5.
   */
  public void setSelectedLocationLineWidth(float width) {
    this.selectedLocationLineWidth = width * 2.f;
  }
}
