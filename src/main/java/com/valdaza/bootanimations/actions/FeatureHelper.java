/*
 * Holds static feature switches and a static pro-feature click listener slot; any code can read or
 * change them.
 */
package com.valdaza.bootanimations.actions;

public class FeatureHelper {
   
   public static boolean ENABLE_GIF_TO_BOOT = true;
   public static boolean ENABLE_PREVIEWS = true;
   public static boolean ENABLE_BOOT_RANDOMIZER = true;
   
   public static boolean DISABLE_ADS = true;
   
   public static OnProFeatureClickedListener mOnProFeatureClickedListener;
   
   public interface OnProFeatureClickedListener {
      public void OnProFeatureClicked();
   }
}
