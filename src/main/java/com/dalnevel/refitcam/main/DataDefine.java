/*
 * Groups enums used across the app: camera source, media kind, slide direction for
 * AnimationController, gallery layout, ruler shape and ruler unit.
 */
package com.dalnevel.refitcam.main;

public class DataDefine {
    public enum CameraType {
        NONE,

        USB,

        WIFI
    }

    public enum MediaType {
        NONE,

        IMAGE,

        VIDEO
    }

    public enum SlideType {
        MOVE_UP,

        MOVE_DOWN,

        MOVE_LEFT,

        MOVE_RIGHT
    }

    public enum GalleryType {
        GRID,

        VIEW_PAGER
    }

    public enum RulerType {
        NONE,

        CALIBRATION,           // 눈금자

        LINE,

        RECTANGLE,

        ELLIPSE
    }

    public enum RulerUnit {
        MILLIMETER,

        MICROMETER
    }
}
