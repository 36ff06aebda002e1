/*
 * Holds mutable static values and flags shared across the app; any class may read or reassign
 * them, and nothing here guards concurrent access.
 */
package com.gallarel.cleardoc.base;

public class GlobalVariable {

    public static int Connection_Time_Out = 12000;
    public static String currentVideoID = "";
    public static String previewVideoPath = "";
    public static boolean isSamsungSDKUsable = false;
    public static boolean isCurrentlyUploading = false;
    public static boolean isOriginalVideoUploading = false;
    public static boolean isPreviewVideoUploading = false;
    public static boolean is_background=false;


}
