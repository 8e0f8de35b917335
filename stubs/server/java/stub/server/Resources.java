/*
 * Stand-in for the app's API server (test code, not part of the app): the table of the server's
 * endpoints and error codes, and the writer of the app files that must agree with the server:
 * src/main/res/values/strings_api.xml (settings, endpoint paths, error texts) and the public-database
 * seed assets src/main/assets/db_*.sql and db_*.csv (from Seed). Run once after changing the tables:
 *   mvn -q test-compile exec:java -Dexec.mainClass=stub.server.Resources -Dexec.classpathScope=test
 */
package stub.server;

import static stub.server.Backend.E_DATA;
import static stub.server.Backend.E_FORBIDDEN;
import static stub.server.Backend.E_LOGIN;
import static stub.server.Backend.E_MOBILE_TAKEN;
import static stub.server.Backend.E_MOBILE_UNKNOWN;
import static stub.server.Backend.E_NOT_FOUND;
import static stub.server.Backend.E_NOT_VERIFIED;
import static stub.server.Backend.E_SIGNATURE;
import static stub.server.Backend.E_SMS_CODE;
import static stub.server.Backend.E_STATE;
import static stub.server.Backend.E_TOKEN;
import static stub.server.Backend.E_UPLOAD;
import static stub.server.Backend.E_USERNAME_TAKEN;
import static stub.server.Backend.E_USER_NOT_FOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Endpoint table and the app resources written from it. */
public final class Resources {

    private Resources() {
    }

    static final String SECRET = "c3f1b7e2-norlavex-stub-secret";
    static final String CHANNEL = "android";
    static final int HTTPS_PORT = 18443;
    static final int HTTP_PORT = 18080;

    /** One POST endpoint: its string name (path = name without "api_", "_" as "/"), request ids, error codes. */
    static final class Endpoint {
        final String name;
        final String[] ids;
        final int[] codes;

        Endpoint(String name, String ids, int... codes) {
            this.name = name;
            this.ids = ids.split(",");
            this.codes = codes;
        }

        String path() {
            return name.substring(4).replace('_', '/');
        }
    }

    static final Endpoint[] ENDPOINTS = {
            // launch sync (the request id is the DataSyncTask mode)
            new Endpoint("api_update_rate", "RATE", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_agent", "AGENT", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_division", "DIVISION", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_spot", "SPOT", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_product", "PRODUCT", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_advertisement", "AD", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_theme", "THEME", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_recommendation", "RECOMMEND", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_recommendation_month", "MONTH", E_SIGNATURE, E_DATA),
            new Endpoint("api_update_homepage_style", "STYLE", E_SIGNATURE, E_DATA),
            // account
            new Endpoint("api_account_login", "API_login", E_SIGNATURE, E_DATA, E_LOGIN),
            new Endpoint("api_account_logout", "API_logout", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_account_register", "API_register", E_SIGNATURE, E_DATA, E_MOBILE_TAKEN, E_USERNAME_TAKEN, E_NOT_VERIFIED),
            new Endpoint("api_account_update", "API_update_info", E_SIGNATURE, E_DATA, E_TOKEN),
            new Endpoint("api_account_sms_generate", "API_sms_send", E_SIGNATURE, E_DATA, E_MOBILE_TAKEN),
            new Endpoint("api_account_profile_pwd_sms", "API_sms_send", E_SIGNATURE, E_DATA, E_MOBILE_UNKNOWN),
            new Endpoint("api_account_sms_verify", "API_sms_register", E_SIGNATURE, E_DATA, E_SMS_CODE),
            new Endpoint("api_account_profile_pwd_reset", "API_sms_password", E_SIGNATURE, E_DATA, E_MOBILE_UNKNOWN, E_SMS_CODE),
            new Endpoint("api_account_profile_upload", "API_upload_avatar", E_SIGNATURE, E_UPLOAD, E_TOKEN),
            new Endpoint("api_credit_fetch", "API_check_credit", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_system_keepalive", "API_keepalive", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_system_image_upload", "API_rating_photo", E_SIGNATURE, E_UPLOAD, E_TOKEN),
            // catalogue
            new Endpoint("api_agent_details", "API_agent_info", E_SIGNATURE, E_DATA, E_NOT_FOUND),
            new Endpoint("api_tour_details", "API_fetch_tour", E_SIGNATURE, E_DATA, E_NOT_FOUND),
            new Endpoint("api_product_snapshot", "API_fetch_snap", E_SIGNATURE, E_DATA, E_NOT_FOUND),
            new Endpoint("api_theme_products", "API_theme_tour", E_SIGNATURE, E_DATA, E_NOT_FOUND),
            new Endpoint("api_tour_ratings", "API_rating_list", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_product_request", "API_agent_contact", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_TOKEN),
            // messages
            new Endpoint("api_message_channel", "API_fetch_channel", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_message_get", "API_fetch_msg", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_message_channel_send", "API_send_msg", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_message_channel_send_pic", "API_send_pic", E_SIGNATURE, E_UPLOAD, E_TOKEN),
            new Endpoint("api_message_cr_create", "API_cr_create,API_pr_to_cr", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_message_cr_join", "API_cr_join", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_TOKEN),
            new Endpoint("api_message_pr_initiate", "API_pr_create,API_agent_contact", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_TOKEN),
            new Endpoint("api_message_pr_search", "API_user_search", E_SIGNATURE, E_DATA, E_TOKEN, E_USER_NOT_FOUND),
            // talkie requests
            new Endpoint("api_talkie_form_submit", "API_talkie_form", E_SIGNATURE, E_DATA, E_TOKEN),
            new Endpoint("api_talkie_sound_upload", "API_talkie_sound", E_SIGNATURE, E_DATA, E_UPLOAD, E_TOKEN),
            new Endpoint("api_request_fetch", "API_request_list", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_request_response", "API_response_list", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_request_accept", "API_response_okay", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            // orders
            new Endpoint("api_order_fetch", "API_order_list", E_SIGNATURE, E_TOKEN),
            new Endpoint("api_order_fetch_channel", "API_order_list", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_details", "API_order_details", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_terms_agree", "API_sign_contract", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_insurance_fetch", "API_insurance_list", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_insurance_upload", "API_insurance_pick", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_traveller", "API_tourist_upload", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN),
            new Endpoint("api_order_traveller_pic", "API_tourist_pic", E_SIGNATURE, E_UPLOAD, E_TOKEN),
            new Endpoint("api_order_rating_submit", "API_rating_tour", E_SIGNATURE, E_DATA, E_NOT_FOUND, E_FORBIDDEN, E_TOKEN, E_STATE),
            // coupons
            new Endpoint("api_coupon_fetch", "API_coupon_list", E_SIGNATURE, E_TOKEN),
    };

    /** Path strings that are not POST endpoints: {name, value}. */
    static final String[][] OTHER_API_STRINGS = {
            {"api_system_image_load", "image/"},
            {"api_system_image_thumb", "?size=thumb"},
            {"api_system_sound_load", "sound/"},
            {"api_system_image_cat_product", "product/"},
            {"api_system_dt_format", "yyyyMMddHHmmss"},
            {"api_order_traveller_pic_load", "order/traveller/pic/load/"},
            {"api_update_version", "version.json"},
            {"api_tour_statistic", "stat/tour_%d.json"},
    };

    /** Settings strings {name, value}. */
    static String[][] settings() {
        String https = "https://localhost:" + HTTPS_PORT + "/api/";
        String http = "http://localhost:" + HTTP_PORT + "/";
        return new String[][] {
                {"sys_api_root_pro", https}, {"sys_api_root_dev", https},
                {"sys_api_root_http_pro", http}, {"sys_api_root_http_dev", http},
                {"sys_api_file_pro", http + "file/"}, {"sys_api_file_dev", http + "file/"},
                {"sys_api_secret", SECRET}, {"sys_api_channel", CHANNEL},
        };
    }

    /** The text the app shows for an error code answered to a request id. */
    static String errorText(String id, int code) {
        boolean msg = id.startsWith("API_fetch_msg") || id.equals("API_send_msg") || id.equals("API_cr_create")
                || id.equals("API_pr_to_cr");
        boolean order = id.startsWith("API_order") || id.equals("API_sign_contract") || id.startsWith("API_insurance")
                || id.equals("API_tourist_upload") || id.equals("API_rating_tour") || id.equals("API_rating_list");
        switch (code) {
            case E_SIGNATURE:
                return "Request rejected: the signature check failed.";
            case E_DATA:
                switch (id) {
                    case "API_login":
                        return "Please enter your username and password.";
                    case "API_register":
                        return "Please fill in the mobile number, username and password.";
                    case "API_send_msg":
                        return "The message is empty.";
                    case "API_cr_create":
                    case "API_pr_to_cr":
                        return "Please enter a topic for the group.";
                    case "API_cr_join":
                        return "Please enter an invite code.";
                    case "API_user_search":
                        return "Please enter a username.";
                    case "API_rating_tour":
                        return "Please give all five scores, from 1 to 5.";
                    case "API_talkie_form":
                        return "Please pick a destination and fill in your name and the number of people.";
                    case "API_talkie_sound":
                        return "Please pick a destination.";
                    case "API_tourist_upload":
                        return "Every traveller needs a name.";
                    case "API_insurance_pick":
                        return "This insurance option is not available for the order.";
                    case "API_pr_create":
                        return "You cannot start a chat with yourself.";
                    default:
                        return "Some information is missing or invalid.";
                }
            case E_LOGIN:
                return "Wrong username or password.";
            case E_MOBILE_TAKEN:
                return "This mobile number is already registered.";
            case E_MOBILE_UNKNOWN:
                return "This mobile number is not registered.";
            case E_UPLOAD:
                return "Upload failed: no file was received.";
            case E_SMS_CODE:
                return "Wrong verification code.";
            case E_USERNAME_TAKEN:
                return "This username is already taken.";
            case E_NOT_VERIFIED:
                return "Please verify your mobile number first.";
            case E_NOT_FOUND:
                switch (id) {
                    case "API_fetch_tour":
                        return "This tour does not exist.";
                    case "API_fetch_snap":
                        return "This tour snapshot does not exist.";
                    case "API_agent_info":
                        return "This agent does not exist.";
                    case "API_cr_join":
                        return "There is no group with this invite code.";
                    case "API_response_list":
                        return "This request does not exist.";
                    case "API_response_okay":
                        return "This response does not exist.";
                    case "API_theme_tour":
                        return "This theme does not exist.";
                    case "API_pr_create":
                        return "This user does not exist.";
                    case "API_agent_contact":
                        return "This tour or contact does not exist.";
                    default:
                        return msg ? "This chat does not exist." : order ? "This order does not exist." : "Not found.";
                }
            case E_FORBIDDEN:
                return msg ? "You are not a member of this chat."
                        : order ? "This order belongs to another account." : "This belongs to another account.";
            case E_TOKEN:
                return "Your session has expired. Logging in again, please retry.";
            case E_STATE:
                return "This order cannot be rated now.";
            case E_USER_NOT_FOUND:
                return "No user with this username.";
            default:
                return "Error " + code + ".";
        }
    }

    private static String xml(String s) {
        // a leading ? or @ would make aapt read a resource reference
        String lead = s.startsWith("?") || s.startsWith("@") ? "\\" : "";
        return lead + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "\\'")
                .replace("\"", "\\\"");
    }

    /** The content of src/main/res/values/strings_api.xml. */
    static String stringsXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<!-- Written by stub.server.Resources (the API server stand-in): settings, endpoint paths and the\n");
        sb.append("     texts of the error codes the server answers. Edit the table there and re-run it. -->\n");
        sb.append("<resources>\n");
        sb.append("    <!-- Server roots (localhost) and request signing -->\n");
        for (String[] s : settings()) {
            sb.append("    <string name=\"").append(s[0]).append("\" translatable=\"false\">").append(xml(s[1]))
                    .append("</string>\n");
        }
        sb.append("\n    <!-- Endpoint paths under sys_api_root_* -->\n");
        for (Endpoint e : ENDPOINTS) {
            sb.append("    <string name=\"").append(e.name).append("\" translatable=\"false\">").append(xml(e.path()))
                    .append("</string>\n");
        }
        sb.append("\n    <!-- Images, sounds and static files (under sys_api_root_http_* / sys_api_file_*) -->\n");
        for (String[] s : OTHER_API_STRINGS) {
            String attrs = s[1].contains("%") ? " translatable=\"false\" formatted=\"true\"" : " translatable=\"false\"";
            sb.append("    <string name=\"").append(s[0]).append("\"").append(attrs).append(">").append(xml(s[1]))
                    .append("</string>\n");
        }
        sb.append("\n    <!-- Errors found by the app itself (negative codes) -->\n");
        sb.append("    <string name=\"error_api_common_1\">Network error: the server cannot be reached.</string>\n");
        sb.append("    <string name=\"error_api_common_2\">The server sent an answer that cannot be read.</string>\n");
        sb.append("\n    <!-- Errors answered by the server: error_<request id>_<code> -->\n");
        Map<String, TreeSet<Integer>> byId = new TreeMap<String, TreeSet<Integer>>();
        List<String> order = new ArrayList<String>();
        for (Endpoint e : ENDPOINTS) {
            for (String id : e.ids) {
                if (!byId.containsKey(id)) {
                    byId.put(id, new TreeSet<Integer>());
                    order.add(id);
                }
                for (int c : e.codes) {
                    byId.get(id).add(c);
                }
            }
        }
        for (String id : order) {
            for (int c : byId.get(id)) {
                sb.append("    <string name=\"error_").append(id.toLowerCase(Locale.US)).append("_").append(c)
                        .append("\">").append(xml(errorText(id, c))).append("</string>\n");
            }
        }
        sb.append("</resources>\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ seed assets
    private static boolean inAssets(String updateDt) {
        return updateDt.compareTo(Seed.ASSET_CUTOFF) <= 0;
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) + ".0" : String.valueOf(d);
    }

    /** Asset file name → its lines (one SQL statement or CSV row each). */
    static Map<String, List<String>> assets() {
        Map<String, List<String>> files = new LinkedHashMap<String, List<String>>();
        List<String> l = new ArrayList<String>();
        for (Seed.Rate r : Seed.RATES) {
            if (inAssets(r.updateDt)) {
                l.add("INSERT INTO tb_rates(currency,rate,update_dt) VALUES(" + J.sql(r.currency) + "," + num(r.rate)
                        + "," + J.sql(r.updateDt) + ");");
            }
        }
        files.put("db_rates.sql", l);
        l = new ArrayList<String>();
        for (Seed.Agent a : Seed.AGENTS) {
            if (inAssets(a.updateDt)) {
                l.add("INSERT INTO tb_agents(id,code,name,update_dt) VALUES(" + a.id + "," + J.sql(a.code) + ","
                        + J.sql(a.name) + "," + J.sql(a.updateDt) + ");");
            }
        }
        files.put("db_agents.sql", l);
        l = new ArrayList<String>();
        for (Seed.Spot s : Seed.SPOTS) {
            if (inAssets(s.updateDt)) {
                l.add("INSERT INTO tb_spots(id,division_upper,division_lower,name_zh_CN,update_dt) VALUES(" + s.id + ","
                        + s.division.upper() + "," + s.division.lower() + "," + J.sql(s.name) + ","
                        + J.sql(s.updateDt) + ");");
            }
        }
        files.put("db_loc_spots.sql", l);
        l = new ArrayList<String>();
        for (Seed.Division d : Seed.DIVISIONS) {
            if (inAssets(d.updateDt)) {
                l.add("INSERT INTO tb_divisions(upper_id,lower_id,d1,d2,d3,d4,name_zh_TW,name_zh_CN,name_en_US,"
                        + "name_pinyin,update_dt) VALUES(" + d.upper() + "," + d.lower() + "," + J.sql(d.d1) + ","
                        + J.sql(d.d2) + "," + J.sql(d.d3) + "," + J.sql(d.d4) + "," + J.sql(d.zhTW) + ","
                        + J.sql(d.zhCN) + "," + J.sql(d.enUS) + "," + J.sql(d.pinyin) + "," + J.sql(d.updateDt) + ");");
            }
        }
        files.put("db_loc_divisions.sql", l);
        l = new ArrayList<String>();
        for (String[] c : Seed.CONTINENTS) {
            l.add("INSERT INTO tb_continents(upper_id,name_cn,name_en,code) VALUES(" + Integer.parseInt(c[0], 16) + ","
                    + J.sql(c[1]) + "," + J.sql(c[2]) + "," + J.sql(c[3]) + ");");
        }
        files.put("db_loc_continents.sql", l);
        List<String> products = new ArrayList<String>();
        List<String> spots = new ArrayList<String>();
        List<String> divisions = new ArrayList<String>();
        for (Seed.Product p : Seed.PRODUCTS) {
            if (!inAssets(p.updateDt)) {
                continue;
            }
            products.add("INSERT INTO tb_products(id,name_zh_CN,num_days,short_desc,keywords,image_thumb,agent_id,"
                    + "agent_name,currency,max_price,min_price,status,update_dt,priority,categories) VALUES(" + p.id
                    + "," + J.sql(p.name) + "," + p.numDays + "," + J.sql(p.shortDesc) + "," + J.sql(p.keywords) + ","
                    + J.sql(p.thumbKey()) + "," + p.agentId + "," + J.sql(p.agentName()) + "," + J.sql(p.currency)
                    + "," + num(p.maxPrice) + "," + num(p.minPrice) + "," + p.status + "," + J.sql(p.updateDt) + ","
                    + p.priority + "," + J.sql(String.join(",", p.categories)) + ");");
            for (int s : p.spots) {
                spots.add("INSERT INTO tb_spot_product(spot,product) VALUES(" + s + "," + p.id + ");");
            }
            for (int[] d : p.divisionPairs()) {
                divisions.add("INSERT INTO tb_division_product(division_upper,division_lower,product) VALUES(" + d[0]
                        + "," + d[1] + "," + p.id + ");");
            }
        }
        files.put("db_products.sql", products);
        files.put("db_product_spot.sql", spots);
        files.put("db_product_division.sql", divisions);
        l = new ArrayList<String>();
        for (String[] f : Seed.FILTERS) {
            l.add("INSERT INTO tb_product_filter(code,name_zh_CN) VALUES(" + J.sql(f[0]) + "," + J.sql(f[1]) + ");");
        }
        files.put("db_product_filter.sql", l);
        l = new ArrayList<String>();
        for (String[] r : Seed.PROVINCE_REGIONS) {
            l.add(Integer.parseInt(r[0], 16) + ",0," + r[1]);
        }
        files.put("db_province_region.csv", l);
        l = new ArrayList<String>();
        for (String[] r : Seed.PROVINCE_ABBRS) {
            l.add(Integer.parseInt(r[0], 16) + "," + r[1]);
        }
        files.put("db_province_abbr.csv", l);
        return files;
    }

    /** Writes strings_api.xml and the seed assets under the repository root. */
    public static void write(Path repoRoot) throws IOException {
        Path values = repoRoot.resolve("src/main/res/values");
        Files.createDirectories(values);
        Files.write(values.resolve("strings_api.xml"), stringsXml().getBytes(StandardCharsets.UTF_8));
        Path assets = repoRoot.resolve("src/main/assets");
        Files.createDirectories(assets);
        for (Map.Entry<String, List<String>> e : assets().entrySet()) {
            StringBuilder sb = new StringBuilder();
            for (String line : e.getValue()) {
                sb.append(line).append('\n');
            }
            Files.write(assets.resolve(e.getKey()), sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        write(root);
        System.out.println("wrote strings_api.xml and the seed assets under " + root);
    }
}
