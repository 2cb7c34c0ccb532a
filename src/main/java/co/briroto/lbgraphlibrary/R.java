package co.briroto.lbgraphlibrary;

public final class R {

    public static final class array {
        public static final int ARRAY_DAY_24 = 2131361793;
        public static final int ARRAY_DAY_24_1 = 2131361792;
    }

    public static final class attr {
        public static final int barAxisColor = 2130771979;
        public static final int barShowAxis = 2130771981;
        public static final int barShowAxisLabel = 2130771982;
        public static final int barShowPopup = 2130771984;
        public static final int barShowText = 2130771983;
        public static final int centerRadius = 2130771986;
        public static final int lineAxisColor = 2130771969;
        public static final int lineBackground = 2130771973;
        public static final int lineStrokeColor = 2130771968;
        public static final int lineStrokeSpacing = 2130771971;
        public static final int lineStrokeWidth = 2130771970;
        public static final int lineUseDip = 2130771972;
        public static final int llineAxisColor = 2130771995;
        public static final int llineBackground = 2130771999;
        public static final int llineStrokeColor = 2130771994;
        public static final int llineStrokeSpacing = 2130771997;
        public static final int llineStrokeWidth = 2130771996;
        public static final int llineUseDip = 2130771998;
        public static final int lpaddingBottom = 2130772004;
        public static final int lpaddingLeft = 2130772001;
        public static final int lpaddingRight = 2130772002;
        public static final int lpaddingSide = 2130772000;
        public static final int lpaddingTop = 2130772003;
        public static final int orientation = 2130771980;
        public static final int outFrameWidth = 2130771989;
        public static final int paddingBottom = 2130771978;
        public static final int paddingLeft = 2130771975;
        public static final int paddingRight = 2130771976;
        public static final int paddingTop = 2130771977;
        public static final int paddingYoko = 2130771974;
        public static final int radius = 2130771985;
        public static final int showRightData = 2130771990;
        public static final int showUnit = 2130771991;
        public static final int title = 2130771987;
        public static final int titleSize = 2130771988;
        public static final int unitTextColor = 2130771993;
        public static final int unitTextSize = 2130771992;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
    }

    public static final class drawable {
        public static final int circle_out = 2130837526;
        public static final int circle_out_300 = 2130837527;
        public static final int circle_out_500 = 2130837528;
        public static final int ic_launcher = 2130837536;
    }

    public static final class id {
        public static final int action_settings = 2131165374;
        public static final int horizontal = 2131165184;
        public static final int vertical = 2131165185;
    }

    public static final class menu {
        public static final int line_bar_graph = 2131558406;
    }

    public static final class string {
        public static final int action_settings = 2131296258;
        public static final int app_name = 2131296256;
        public static final int hello_world = 2131296257;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427329;
    }

    public static final class styleable {
        public static final int[] BarGraph = {2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984};
        public static final int BarGraph_barAxisColor = 0;
        public static final int BarGraph_barShowAxis = 2;
        public static final int BarGraph_barShowAxisLabel = 3;
        public static final int BarGraph_barShowPopup = 5;
        public static final int BarGraph_barShowText = 4;
        public static final int BarGraph_orientation = 1;
        public static final int[] CircleGraph = {2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990,
                2130771991, 2130771992, 2130771993};
        public static final int CircleGraph_centerRadius = 1;
        public static final int CircleGraph_outFrameWidth = 4;
        public static final int CircleGraph_radius = 0;
        public static final int CircleGraph_showRightData = 5;
        public static final int CircleGraph_showUnit = 6;
        public static final int CircleGraph_title = 2;
        public static final int CircleGraph_titleSize = 3;
        public static final int CircleGraph_unitTextColor = 8;
        public static final int CircleGraph_unitTextSize = 7;
        public static final int[] LineAnimeGraph = {2130771994, 2130771995, 2130771996, 2130771997, 2130771998,
                2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004};
        public static final int LineAnimeGraph_llineAxisColor = 1;
        public static final int LineAnimeGraph_llineBackground = 5;
        public static final int LineAnimeGraph_llineStrokeColor = 0;
        public static final int LineAnimeGraph_llineStrokeSpacing = 3;
        public static final int LineAnimeGraph_llineStrokeWidth = 2;
        public static final int LineAnimeGraph_llineUseDip = 4;
        public static final int LineAnimeGraph_lpaddingBottom = 10;
        public static final int LineAnimeGraph_lpaddingLeft = 7;
        public static final int LineAnimeGraph_lpaddingRight = 8;
        public static final int LineAnimeGraph_lpaddingSide = 6;
        public static final int LineAnimeGraph_lpaddingTop = 9;
        public static final int[] LineBarGraph = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972,
                2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978};
        public static final int LineBarGraph_lineAxisColor = 1;
        public static final int LineBarGraph_lineBackground = 5;
        public static final int LineBarGraph_lineStrokeColor = 0;
        public static final int LineBarGraph_lineStrokeSpacing = 3;
        public static final int LineBarGraph_lineStrokeWidth = 2;
        public static final int LineBarGraph_lineUseDip = 4;
        public static final int LineBarGraph_paddingBottom = 10;
        public static final int LineBarGraph_paddingLeft = 7;
        public static final int LineBarGraph_paddingRight = 8;
        public static final int LineBarGraph_paddingTop = 9;
        public static final int LineBarGraph_paddingYoko = 6;
    }
}
