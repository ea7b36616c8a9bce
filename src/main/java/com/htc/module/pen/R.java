package com.htc.module.pen;

public final class R {

    public static final class drawable {
        public static int ic_action_search = 2130837504;
        public static int ic_launcher = 2130837505;
        public static int lucy_brush_calligraphy = 2130837506;
        public static int lucy_brush_eraser = 2130837507;
        public static int lucy_brush_eraser_shape = 2130837508;
        public static int lucy_brush_highlighter = 2130837509;
        public static int lucy_brush_paintbrush = 2130837510;
        public static int lucy_brush_pencil = 2130837511;
    }
}
