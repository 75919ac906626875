package com.poc.stellantis;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int accent_electric = 2131034139;
        public static int accent_fuel = 2131034140;
        public static int amber = 2131034143;
        public static int bg_bottom = 2131034150;
        public static int bg_card = 2131034151;
        public static int bg_card_alt = 2131034152;
        public static int bg_nav = 2131034153;
        public static int bg_page = 2131034154;
        public static int bg_top = 2131034155;
        public static int brand_dark = 2131034156;
        public static int brand_primary = 2131034157;
        public static int divider = 2131034214;
        public static int gauge_track = 2131034219;
        public static int green = 2131034220;
        public static int green_dim = 2131034221;
        public static int nav_active = 2131034878;
        public static int nav_inactive = 2131034879;
        public static int nav_item = 2131034880;
        public static int on_brand = 2131034883;
        public static int page_bg = 2131034884;
        public static int red = 2131034893;
        public static int red_dim = 2131034894;
        public static int state_bad = 2131034901;
        public static int state_idle = 2131034902;
        public static int state_ok = 2131034903;
        public static int state_warn = 2131034904;
        public static int text_muted = 2131034911;
        public static int text_primary = 2131034912;
        public static int text_secondary = 2131034913;
        public static int tile_bg = 2131034914;
        public static int violet = 2131034917;
        public static int violet_dim = 2131034918;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_app = 2131165305;
        public static int bg_dialog = 2131165306;
        public static int dot_badge = 2131165320;
        public static int ic_alarm = 2131165321;
        public static int ic_battery = 2131165323;
        public static int ic_bell = 2131165324;
        public static int ic_belt = 2131165325;
        public static int ic_bolt = 2131165326;
        public static int ic_car = 2131165333;
        public static int ic_check = 2131165334;
        public static int ic_chevron = 2131165335;
        public static int ic_clock = 2131165337;
        public static int ic_commands = 2131165339;
        public static int ic_data = 2131165340;
        public static int ic_door = 2131165341;
        public static int ic_eye = 2131165342;
        public static int ic_eye_off = 2131165343;
        public static int ic_fog = 2131165344;
        public static int ic_fuel = 2131165345;
        public static int ic_gauge = 2131165346;
        public static int ic_headlight = 2131165347;
        public static int ic_heart = 2131165348;
        public static int ic_home = 2131165349;
        public static int ic_horn = 2131165350;
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_launcher_monochrome = 2131165354;
        public static int ic_lock = 2131165355;
        public static int ic_lock_open = 2131165356;
        public static int ic_more = 2131165360;
        public static int ic_navigate = 2131165365;
        public static int ic_pencil = 2131165366;
        public static int ic_place = 2131165367;
        public static int ic_plug = 2131165368;
        public static int ic_power = 2131165369;
        public static int ic_road = 2131165370;
        public static int ic_route = 2131165371;
        public static int ic_shield = 2131165373;
        public static int ic_snow = 2131165374;
        public static int ic_speed = 2131165375;
        public static int ic_sun = 2131165376;
        public static int ic_swap = 2131165377;
        public static int ic_thermo = 2131165378;
        public static int ic_turn = 2131165379;
        public static int ic_wrench = 2131165380;
        public static int illus_car = 2131165381;
        public static int illus_map = 2131165382;
        public static int logo_cockpit = 2131165384;
        public static int progress_track = 2131165457;
        public static int progress_track_amber = 2131165458;
    }

    public static final class id {
        private id() {}
        public static int bar = 2131230801;
        public static int barEnergy = 2131230802;
        public static int barEnergy2 = 2131230803;
        public static int bellDot = 2131230808;
        public static int blockCharge = 2131230809;
        public static int blockSecondEnergy = 2131230810;
        public static int bottomNav = 2131230813;
        public static int btnActivate = 2131230815;
        public static int btnBell = 2131230816;
        public static int btnChargeStart = 2131230817;
        public static int btnChargeStop = 2131230818;
        public static int btnConnect = 2131230819;
        public static int btnContinue = 2131230820;
        public static int btnHiddenSensors = 2131230821;
        public static int btnLogout = 2131230822;
        public static int btnPickTime = 2131230823;
        public static int btnRename = 2131230824;
        public static int btnRestore = 2131230825;
        public static int btnRoute = 2131230826;
        public static int btnSchedule = 2131230827;
        public static int btnSendSms = 2131230828;
        public static int btnShowAll = 2131230829;
        public static int btnSwitchVehicle = 2131230830;
        public static int btnTrips = 2131230831;
        public static int cardLink = 2131230834;
        public static int cardMap = 2131230835;
        public static int cardPrecond = 2131230836;
        public static int container = 2131230855;
        public static int editPin = 2131230895;
        public static int editSms = 2131230896;
        public static int imgCar = 2131230944;
        public static int imgEnergy = 2131230945;
        public static int imgEnergy2 = 2131230946;
        public static int imgHeaderLogo = 2131230947;
        public static int imgIcon = 2131230948;
        public static int imgLink = 2131230949;
        public static int imgStatus = 2131230950;
        public static int imgVehicle = 2131230951;
        public static int list = 2131230969;
        public static int nav_commands = 2131231031;
        public static int nav_data = 2131231032;
        public static int nav_home = 2131231033;
        public static int nav_map = 2131231034;
        public static int nav_more = 2131231035;
        public static int progress = 2131231084;
        public static int rowStatus = 2131231097;
        public static int spinnerBrand = 2131231135;
        public static int spinnerCountry = 2131231136;
        public static int swipe = 2131231156;
        public static int switchPrecond = 2131231157;
        public static int tabs = 2131231159;
        public static int tileCard = 2131231189;
        public static int tileHorn = 2131231190;
        public static int tileIcon = 2131231191;
        public static int tileLabel = 2131231192;
        public static int tileLights = 2131231193;
        public static int tileLock = 2131231194;
        public static int tileUnlock = 2131231195;
        public static int tileWake = 2131231196;
        public static int toolbar = 2131231202;
        public static int txtChargeEnd = 2131231217;
        public static int txtChargeLevel = 2131231218;
        public static int txtChargeState = 2131231219;
        public static int txtChargeTime = 2131231220;
        public static int txtDay = 2131231221;
        public static int txtDetails = 2131231222;
        public static int txtDistance = 2131231223;
        public static int txtEmpty = 2131231224;
        public static int txtEnergyLabel = 2131231225;
        public static int txtEnergyLabel2 = 2131231226;
        public static int txtEnergyRange = 2131231227;
        public static int txtEnergyRange2 = 2131231228;
        public static int txtEnergyValue = 2131231229;
        public static int txtEnergyValue2 = 2131231230;
        public static int txtHeader = 2131231231;
        public static int txtHours = 2131231232;
        public static int txtId = 2131231233;
        public static int txtIntro = 2131231234;
        public static int txtLabel = 2131231235;
        public static int txtLinkHint = 2131231236;
        public static int txtLinkState = 2131231237;
        public static int txtMileage = 2131231238;
        public static int txtMotorization = 2131231239;
        public static int txtNoPosition = 2131231240;
        public static int txtOutsideTemp = 2131231241;
        public static int txtPlace = 2131231242;
        public static int txtPrecondHint = 2131231243;
        public static int txtQualifier = 2131231244;
        public static int txtSection = 2131231245;
        public static int txtStatus = 2131231246;
        public static int txtUnit = 2131231247;
        public static int txtUpdated = 2131231248;
        public static int txtValue = 2131231249;
        public static int txtVehicle = 2131231250;
        public static int txtVersion = 2131231251;
        public static int txtVin = 2131231252;
        public static int webView = 2131231265;
    }

    public static final class string {
        private string() {}
        public static int action_connect = 2131755035;
        public static int action_logout = 2131755036;
        public static int action_refresh = 2131755037;
        public static int app_name = 2131755039;
        public static int app_tagline = 2131755040;
        public static int label_brand = 2131755067;
        public static int label_country = 2131755068;
        public static int title_login = 2131755181;
        public static int title_vehicles = 2131755182;
    }

    public static final class style {
        private style() {}
        public static int AppDialog = 2131820555;
        public static int AppToolbar = 2131820556;
        public static int Card = 2131820833;
        public static int SectionTitle = 2131820888;
        public static int Theme_StellantisPoc = 2131821176;
        public static int Tile = 2131821291;
    }

    public static final class layout {
        private layout() {}
        public static int activity_hidden_sensors = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_otp = 2131427359;
        public static int activity_setup = 2131427360;
        public static int activity_trip_history = 2131427361;
        public static int activity_vehicles = 2131427362;
        public static int fragment_commands = 2131427379;
        public static int fragment_data = 2131427380;
        public static int fragment_home = 2131427381;
        public static int fragment_map = 2131427382;
        public static int fragment_more = 2131427383;
        public static int item_command_tile = 2131427386;
        public static int item_data_row = 2131427387;
        public static int item_data_section = 2131427388;
        public static int item_hidden_sensor = 2131427389;
        public static int item_trip = 2131427390;
        public static int item_vehicle = 2131427391;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }
}
