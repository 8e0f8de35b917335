/*
 * Stand-in for the app's API server (test code, not part of the app): the catalogue seed. One table
 * in code feeds both the server stand-in's catalogue and the app's public-database seed assets
 * (src/main/assets/db_*.sql, db_*.csv, written by Resources), so the two stay consistent.
 */
package stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The catalogue: rates, agents, places, spots, products, themes, ads and what the homepage shows. */
final class Seed {

    private Seed() {
    }

    /**
     * Rows dated up to this time are in the app's seed assets; later rows reach the app only through
     * the launch sync (as a catalogue that changed after the app was built).
     */
    static final String ASSET_CUTOFF = "2024-03-01 00:00:00";

    static final String D_OLD = "2024-01-10 09:00:00";
    static final String D_NEW = "2024-05-20 10:30:00";

    /** China root division: d1 0030, upper_id 0x00300000. */
    static final int CHINA = 0x00300000;

    // ---------------------------------------------------------------- rates
    static final class Rate {
        final String currency;
        final double rate;
        final String updateDt;

        Rate(String currency, double rate, String updateDt) {
            this.currency = currency;
            this.rate = rate;
            this.updateDt = updateDt;
        }
    }

    /** rate = yuan per 100 units of the currency (the app shows min_price * rate / 100). */
    static final List<Rate> RATES = Arrays.asList(
            new Rate("CNY", 100.0, D_OLD),
            new Rate("USD", 720.0, D_OLD),
            new Rate("JPY", 4.8, D_OLD),
            new Rate("EUR", 780.0, D_OLD),
            new Rate("THB", 20.0, D_NEW));

    // ---------------------------------------------------------------- agents
    static final class Agent {
        final int id;
        final String code;
        final String name;
        final String updateDt;
        final String intro;
        final int contactId;

        Agent(int id, String code, String name, String updateDt, String intro, int contactId) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.updateDt = updateDt;
            this.intro = intro;
            this.contactId = contactId;
        }
    }

    static final List<Agent> AGENTS = Arrays.asList(
            new Agent(1, "SUN", "阳光旅行社", D_OLD,
                    "阳光旅行社成立于2005年，专注国内精品线路，江浙沪与西南地区的深度游是我们的强项。"
                            + "所有线路均由资深导游带队，小团出行，不进购物店。", 9001),
            new Agent(2, "GLB", "环球之旅", D_OLD,
                    "环球之旅专做出境游：日本、东南亚与欧洲。签证协助，中文领队全程陪同。", 9002),
            new Agent(3, "DFJ", "东方假期", D_OLD,
                    "东方假期：云南、北京的文化与自然线路，量身定制。", 9003));

    static Agent agent(int id) {
        for (Agent a : AGENTS) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- divisions
    static final class Division {
        final String d1, d2, d3, d4;
        final String zhTW, zhCN, enUS, pinyin;
        final String updateDt;

        Division(String d1, String d2, String d3, String d4, String zhTW, String zhCN, String enUS, String pinyin,
                String updateDt) {
            this.d1 = d1;
            this.d2 = d2;
            this.d3 = d3;
            this.d4 = d4;
            this.zhTW = zhTW;
            this.zhCN = zhCN;
            this.enUS = enUS;
            this.pinyin = pinyin;
            this.updateDt = updateDt;
        }

        int upper() {
            return Integer.parseInt(d1 + d2, 16);
        }

        int lower() {
            return Integer.parseInt(d3 + d4, 16);
        }
    }

    private static Division dv(String code, String tw, String cn, String en, String py) {
        return new Division(code.substring(0, 4), code.substring(4, 8), code.substring(8, 12), code.substring(12, 16),
                tw, cn, en, py, D_OLD);
    }

    static final List<Division> DIVISIONS = Arrays.asList(
            dv("0030000000000000", "中國", "中国", "China", "zhongguo"),
            dv("0030000100000000", "北京", "北京", "Beijing", "beijing"),
            dv("0030000100010000", "北京市", "北京市", "Beijing City", "beijingshi"),
            dv("0030000200000000", "上海", "上海", "Shanghai", "shanghai"),
            dv("0030000200010000", "上海市", "上海市", "Shanghai City", "shanghaishi"),
            dv("0030000300000000", "浙江", "浙江", "Zhejiang", "zhejiang"),
            dv("0030000300010000", "杭州", "杭州", "Hangzhou", "hangzhou"),
            dv("0030000400000000", "四川", "四川", "Sichuan", "sichuan"),
            dv("0030000400010000", "成都", "成都", "Chengdu", "chengdu"),
            dv("0030000500000000", "雲南", "云南", "Yunnan", "yunnan"),
            dv("0030000500010000", "昆明", "昆明", "Kunming", "kunming"),
            dv("0030000500020000", "麗江", "丽江", "Lijiang", "lijiang"),
            dv("0030000600000000", "廣東", "广东", "Guangdong", "guangdong"),
            dv("0030000600010000", "廣州", "广州", "Guangzhou", "guangzhou"),
            dv("0030000700000000", "黑龍江", "黑龙江", "Heilongjiang", "heilongjiang"),
            dv("0030000700010000", "哈爾濱", "哈尔滨", "Harbin", "haerbin"),
            dv("0030000800000000", "陝西", "陕西", "Shaanxi", "shanxi"),
            dv("0030000800010000", "西安", "西安", "Xi'an", "xian"),
            dv("0081000000000000", "日本", "日本", "Japan", "riben"),
            dv("0081000000010000", "東京", "东京", "Tokyo", "dongjing"),
            dv("0081000000020000", "大阪", "大阪", "Osaka", "daban"),
            dv("0066000000000000", "泰國", "泰国", "Thailand", "taiguo"),
            dv("0066000000010000", "曼谷", "曼谷", "Bangkok", "mangu"),
            dv("0033000000000000", "法國", "法国", "France", "faguo"),
            dv("0033000000010000", "巴黎", "巴黎", "Paris", "bali"),
            dv("0061000000000000", "澳大利亞", "澳大利亚", "Australia", "aodaliya"),
            dv("0061000000010000", "悉尼", "悉尼", "Sydney", "xini"),
            dv("0001000000000000", "美國", "美国", "United States", "meiguo"),
            dv("0001000000010000", "紐約", "纽约", "New York", "niuyue"));

    static Division division(int upper, int lower) {
        for (Division d : DIVISIONS) {
            if (d.upper() == upper && d.lower() == lower) {
                return d;
            }
        }
        return null;
    }

    static Division division(String d1d2d3d4) {
        return division(Integer.parseInt(d1d2d3d4.substring(0, 8), 16), Integer.parseInt(d1d2d3d4.substring(8), 16));
    }

    /** tb_continents: one row per country (upper id), with the continent code the outbound tab filters on. */
    static final String[][] CONTINENTS = {
            {"00810000", "亚洲", "Asia", "as"},
            {"00660000", "亚洲", "Asia", "as"},
            {"00330000", "欧洲", "Europe", "eu"},
            {"00610000", "大洋洲", "Oceania", "oc"},
            {"00010000", "北美洲", "North America", "na"},
    };

    /** db_province_region.csv: upper,lower,region (hb hn hz hd db xn xb). */
    static final String[][] PROVINCE_REGIONS = {
            {"00300001", "hb"}, {"00300002", "hd"}, {"00300003", "hd"}, {"00300004", "xn"},
            {"00300005", "xn"}, {"00300006", "hn"}, {"00300007", "db"}, {"00300008", "xb"},
    };

    /** db_province_abbr.csv: upper,abbreviation. */
    static final String[][] PROVINCE_ABBRS = {
            {"00300000", "全国"}, {"00300001", "京"}, {"00300002", "沪"}, {"00300003", "浙"}, {"00300004", "川"},
            {"00300005", "滇"}, {"00300006", "粤"}, {"00300007", "黑"}, {"00300008", "陕"},
    };

    // ---------------------------------------------------------------- spots
    static final class Spot {
        final int id;
        final Division division;
        final String name;
        final String updateDt;

        Spot(int id, String divisionCode, String name, String updateDt) {
            this.id = id;
            this.division = division(divisionCode);
            this.name = name;
            this.updateDt = updateDt;
        }
    }

    static final List<Spot> SPOTS = Arrays.asList(
            new Spot(1, "0030000300010000", "西湖", D_OLD),
            new Spot(2, "0030000300010000", "灵隐寺", D_OLD),
            new Spot(3, "0030000400010000", "宽窄巷子", D_OLD),
            new Spot(4, "0030000500020000", "玉龙雪山", D_OLD),
            new Spot(5, "0030000100010000", "故宫", D_OLD),
            new Spot(6, "0081000000010000", "浅草寺", D_OLD),
            new Spot(7, "0066000000010000", "大皇宫", D_NEW),
            new Spot(8, "0033000000010000", "埃菲尔铁塔", D_NEW),
            new Spot(9, "0030000800010000", "兵马俑", D_OLD));

    static Spot spot(int id) {
        for (Spot s : SPOTS) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- product filters (categories)
    static final String[][] FILTERS = {
            {"a", "主题"}, {"a1", "亲子"}, {"a2", "美食"}, {"a3", "自然风光"}, {"a4", "历史文化"}, {"a5", "浪漫蜜月"},
            {"b", "出行方式"}, {"b1", "跟团游"}, {"b2", "自由行"}, {"b3", "出境游"},
    };

    // ---------------------------------------------------------------- products
    static final class Product {
        final int id;
        final String name;
        final int numDays;
        final int agentId;
        final String currency;
        final double minPrice, maxPrice;
        final int priority;
        final int status;
        final String shortDesc, keywords;
        final List<String> categories;
        /** division codes d1d2d3d4 (16 hex digits); each city also links its province (lower 0). */
        final List<String> divisions;
        final List<Integer> spots;
        final String boundType;
        final String updateDt;

        Product(int id, String name, int numDays, int agentId, String currency, double minPrice, double maxPrice,
                int priority, String shortDesc, String keywords, String categories, String divisions, String spots,
                String updateDt) {
            this.id = id;
            this.name = name;
            this.numDays = numDays;
            this.agentId = agentId;
            this.currency = currency;
            this.minPrice = minPrice;
            this.maxPrice = maxPrice;
            this.priority = priority;
            this.status = 1;
            this.shortDesc = shortDesc;
            this.keywords = keywords;
            this.categories = Arrays.asList(categories.split(","));
            this.divisions = Arrays.asList(divisions.split(","));
            List<Integer> s = new ArrayList<Integer>();
            for (String x : spots.split(",")) {
                s.add(Integer.parseInt(x));
            }
            this.spots = s;
            this.boundType = this.divisions.get(0).startsWith("0030") ? "inbound" : "outbound";
            this.updateDt = updateDt;
        }

        String agentName() {
            return agent(agentId).name;
        }

        String thumbKey() {
            return "p" + id + "_thumb.png";
        }

        String code() {
            return agent(agentId).code + "-" + id;
        }

        /** [upper, lower] pairs of the product's divisions, with the province (or country) of each city. */
        List<int[]> divisionPairs() {
            List<int[]> out = new ArrayList<int[]>();
            for (String d : divisions) {
                Division div = division(d);
                int[] parent = {div.upper(), 0};
                boolean has = false;
                for (int[] p : out) {
                    has |= p[0] == parent[0] && p[1] == 0;
                }
                if (!has) {
                    out.add(parent);
                }
                if (div.lower() != 0) {
                    out.add(new int[] {div.upper(), div.lower()});
                }
            }
            return out;
        }
    }

    static final List<Product> PRODUCTS = Arrays.asList(
            new Product(101, "杭州西湖三日游", 3, 1, "CNY", 1280, 1880, 8,
                    "泛舟西湖，漫步苏堤，灵隐寺祈福", "杭州,西湖,灵隐寺,江南", "a1,b1",
                    "0030000300010000", "1,2", D_OLD),
            new Product(102, "成都美食四日游", 4, 1, "CNY", 1980, 2580, 6,
                    "宽窄巷子、火锅与川菜课堂", "成都,美食,火锅,宽窄巷子", "a2,b2",
                    "0030000400010000", "3", D_OLD),
            new Product(103, "丽江玉龙雪山五日游", 5, 3, "CNY", 2680, 3280, 7,
                    "古城漫游，登玉龙雪山看冰川", "丽江,玉龙雪山,古城,云南", "a3,b1",
                    "0030000500020000", "4", D_OLD),
            new Product(104, "北京故宫文化二日游", 2, 3, "CNY", 880, 1280, 5,
                    "故宫深度讲解与胡同漫步", "北京,故宫,胡同,文化", "a4,b1",
                    "0030000100010000", "5", D_OLD),
            new Product(105, "东京浅草寺六日游", 6, 2, "JPY", 120000, 180000, 9,
                    "浅草寺、银座与迪士尼亲子行", "东京,日本,浅草寺,迪士尼", "a1,b3",
                    "0081000000010000", "6", D_OLD),
            new Product(106, "曼谷大皇宫五日游", 5, 2, "THB", 15000, 22000, 4,
                    "大皇宫、水上市场与泰式美食", "曼谷,泰国,大皇宫,美食", "a2,b3",
                    "0066000000010000", "7", D_NEW),
            new Product(107, "巴黎浪漫七日游", 7, 2, "EUR", 1500, 2200, 3,
                    "埃菲尔铁塔、卢浮宫与塞纳河游船", "巴黎,法国,埃菲尔铁塔,蜜月", "a5,b3",
                    "0033000000010000", "8", D_NEW),
            new Product(108, "西安兵马俑三日游", 3, 1, "CNY", 1080, 1480, 2,
                    "兵马俑、古城墙与回民街", "西安,兵马俑,古城墙,历史", "a4,b2",
                    "0030000800010000", "9", D_NEW));

    static Product product(int id) {
        for (Product p : PRODUCTS) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- homepage
    static final class Theme {
        final int id;
        final String zhTW, zhCN, enUS;
        final String bannerKey;
        final List<Integer> products;

        Theme(int id, String zhTW, String zhCN, String enUS, String bannerKey, Integer... products) {
            this.id = id;
            this.zhTW = zhTW;
            this.zhCN = zhCN;
            this.enUS = enUS;
            this.bannerKey = bannerKey;
            this.products = Arrays.asList(products);
        }
    }

    static final List<Theme> THEMES = Arrays.asList(
            new Theme(1, "親子遊", "亲子游", "Family trips", "theme1.png", 101, 105),
            new Theme(2, "美食之旅", "美食之旅", "Food trips", "theme2.png", 102, 106));

    static Theme theme(int id) {
        for (Theme t : THEMES) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** Ads: {id, banner image key (served under image/ad/), page (under file/), content}. Index 0 is the featured ad. */
    static final String[][] ADS = {
            {"1", "ad1.png", "promo1.html", "春季特惠：江南三日游立减200元"},
            {"2", "ad2.png", "promo2.html", "出境游早鸟价，东京六日游"},
            {"3", "ad3.png", "promo3.html", "美食之旅专题：成都与曼谷"},
    };

    static final List<Integer> RECOMMENDED = Arrays.asList(101, 102, 103, 105, 106);
    static final List<Integer> MONTH_PICKS = Arrays.asList(101, 103, 105, 107);
    static final String MONTH_BANNER_KEY = "month.png";

    /** Homepage colours {name, red, green, blue, alpha}. */
    static final Object[][] STYLE = {
            {"subline", 245, 245, 245, 1.0},
            {"background", 255, 255, 255, 1.0},
            {"topiccolor", 255, 120, 0, 1.0},
            {"textcolor", 51, 51, 51, 1.0},
    };

    /** Seeded tour views for the statistics file (deals are counted from the orders). */
    static int seedViews(int productId) {
        return 100 + (productId % 10) * 37;
    }

    // ---------------------------------------------------------------- insurance
    static final class InsurancePlan {
        final int optionId;
        final String boundType;
        final int planId;
        final String planCode, planName;
        final double price;

        InsurancePlan(int optionId, String boundType, int planId, String planCode, String planName, double price) {
            this.optionId = optionId;
            this.boundType = boundType;
            this.planId = planId;
            this.planCode = planCode;
            this.planName = planName;
            this.price = price;
        }
    }

    static final int INSURER_ID = 501;
    static final String INSURER_NAME = "安心保险";

    static final List<InsurancePlan> INSURANCE = Arrays.asList(
            new InsurancePlan(1, "inbound", 11, "IN-A", "境内旅游意外险", 30),
            new InsurancePlan(2, "inbound", 12, "IN-B", "境内旅游综合险", 60),
            new InsurancePlan(3, "outbound", 21, "OUT-A", "境外旅游医疗险", 120),
            new InsurancePlan(4, "outbound", 22, "OUT-B", "境外旅游综合险", 200));

    static InsurancePlan insurance(int optionId) {
        for (InsurancePlan p : INSURANCE) {
            if (p.optionId == optionId) {
                return p;
            }
        }
        return null;
    }
}
