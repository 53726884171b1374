/*
 * The data and the answers of the stand-in for the member's web service and the registration server
 * (see StandInServer). It holds the seed (stubs/server/seed.json) in memory: members, each with its
 * users, facilities, locations, categories, processes, classes, assets, vendors, job types, tasks,
 * crews, conditions, surveys, questions, answers, results, work orders and images. Every answer is
 * computed from that data and the request, in the JSON shape the app parses; writes change the data.
 */
package com.caltelor.assets.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Service {

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final JSONObject db;
    private final String url;

    Service(JSONObject db, String url) {
        this.db = db;
        this.url = url;
    }

    Reply answer(String path, JSONObject q) throws JSONException {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("/hwservices/cisservice.svc/")) {
            return json(cis(p.substring(p.indexOf(".svc/") + 5), q));
        }
        if (p.equals("/hwgisservice/service1.svc/getinspectionresultshistory")) {
            return json(history(q));
        }
        if (p.startsWith("/hwservices/wsuploadform.aspx")) {
            return new Reply(200, "text/plain", upload(q));
        }
        if (p.startsWith("/images/")) {
            return image(path.split("/"));
        }
        if (p.endsWith(".asp")) {
            return page(p, q);
        }
        if (p.equals("/maps/api/geocode/json")) {
            // A missing or malformed latlng throws here, while the Geocoding API answers such a
            // request with status INVALID_REQUEST.
            return json(geocode(s(q, "latlng").split(",")));
        }
        return new Reply(404, "text/plain", "Not served by the stand-in: " + path);
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json", o.toString());
    }

    // ------------------------------------------------------------------ CISService.svc/<Op>

    private Object cis(String op, JSONObject q) throws JSONException {
        switch (op) {
            case "mobileregistration": return registration(q);
            case "registerrequestdemo": return requestDemo(q);
            case "logindetail": return login(q);
            case "getassetclassescaltelor": return caltelorClasses(q);
            default:
        }
        JSONObject m = find(t(db, "members"), "member_key", s(q, "member_key"));
        if (m == null) {
            return arr(obj("return_message", "Invalid member key"));
        }
        switch (op) {
            case "memberdata":
            case "memberdataa": return lists(m, q);
            case "getinspections": return surveys(m, q);
            case "getinspectionquestions": return questions(m, q);
            case "getinspectionresponses": return answers(m, q);
            case "saveinspectionresults": return saveResult(m, q);
            case "getuserfeatureaccess": return featureAccess(m, q);
            case "getmaptype": return mapType(m, q);
            case "getassets": return assets(m, q);
            case "saveimagefilename": return saveImageFile(m, q);
            case "savesortorderlist": return sortOrder(m, q);
            case "getassetbarcode": return assetByBarcode(m, q);
            case "getassignedbarcode": return assignedBarcode(m, q);
            case "assetassignbarcode": return assignBarcode(m, q);
            case "transferassetbarcode":
            case "transferasset": return transfer(m, q);
            case "editasset": return editAsset(m, q);
            case "savevendor": return saveVendor(m, q);
            case "getnameplatedata": return nameplate(m, q);
            case "savenameplatedata": return saveNameplate(m, q);
            case "getassetclasswithinterface": return classesById(m, q);
            case "gpstracker": return gps(m, q);
            case "mapdata": return mapData(m, q);
            case "createworkorder":
            case "createworkorder_vm": return createWorkOrder(m, q);
            case "getworkorders": return workOrdersOfAsset(m, q);
            case "updateworkorderdetail": return updateWorkOrder(m, q);
            case "saveconditionsbyassetlista":
            case "saveconditionsbyassetlist": return saveConditions(m, q);
            case "getimages": return images(m, q);
            case "gettaskbyservicetype": return tasksByServiceType(m, q);
            default: return arr(obj("return_message", "Unknown operation " + op));
        }
    }

    // ------------------------------------------------------------------ reverse geocoding (the map service's JSON)

    /** The address of the nearest asset of any member that has one, within about 200 m; else ZERO_RESULTS. */
    private JSONObject geocode(String[] latlng) throws JSONException {
        // The Geocoding API answers for nearly any point, but this finds only a seeded asset that
        // has an address. The asset must lie within 0.002 degrees of plain Euclidean distance, and
        // the nearest one wins. For example, an asset 0.001 degrees off in both latitude and
        // longitude is about 0.00141 away and matches. The API key and all other parameters are
        // never read.
        double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]), best = 0.002;
        JSONObject found = null;
        JSONArray members = t(db, "members");
        for (int i = 0; i < members.length(); i++) {
            JSONArray assets = t(members.getJSONObject(i), "assets");
            for (int j = 0; j < assets.length(); j++) {
                JSONObject a = assets.getJSONObject(j);
                if (s(a, "address").isEmpty() || s(a, "latitude").isEmpty()) {
                    continue;
                }
                double d = Math.hypot(Double.parseDouble(s(a, "latitude")) - lat, Double.parseDouble(s(a, "longitude")) - lng);
                if (d < best) {
                    best = d;
                    found = a;
                }
            }
        }
        if (found == null) {
            return obj("status", "ZERO_RESULTS").put("results", new JSONArray());
        }
        String[] street = s(found, "address").split(" ", 2);
        JSONArray parts = new JSONArray();
        // Here administrative_area_level_2 is always empty and every short_name repeats its
        // long_name, while the real service can give abbreviated short names such as state codes.
        String[] types = {"street_number", "route", "locality", "administrative_area_level_2",
                "administrative_area_level_1", "country", "postal_code"};
        String[] values = {street[0], street.length > 1 ? street[1] : "", s(found, "locality"), "",
                s(found, "state"), s(found, "country"), s(found, "postal_code")};
        for (int i = 0; i < types.length; i++) {
            parts.put(obj("long_name", values[i]).put("short_name", values[i]).put("types", new JSONArray().put(types[i])));
        }
        String formatted = s(found, "address") + ", " + s(found, "locality") + ", " + s(found, "state") + " "
                + s(found, "postal_code") + ", " + s(found, "country");
        // Each result has only formatted_address and address_components, while the Geocoding API
        // also sends geometry, place_id and types for each result.
        return obj("status", "OK").put("results", arr(obj("formatted_address", formatted).put("address_components", parts)));
    }

    private JSONObject registration(JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_code", s(q, "member_code"));
        JSONObject r = new JSONObject();
        for (String k : new String[] {"member_url", "member_url_inspections", "member_url_executive",
                "member_url_web_services", "member_url_photo"}) {
            r.put(k, s(m, k));
        }
        return r.put("return_message", m == null ? "Member code not found" : "success");
    }

    private JSONArray requestDemo(JSONObject q) throws JSONException {
        JSONArray requests = t(db, "registration_requests");
        String mail = s(q, "e_mail").trim();
        String msg = mail.isEmpty() ? "Invalid e-mail"
                : find(requests, "e_mail", mail) != null ? "A request for " + mail + " was already received" : "SUCCESS";
        if ("SUCCESS".equals(msg)) {
            requests.put(new JSONObject(q.toString()).put("date", today()));
        }
        return arr(obj("return_message", msg));
    }

    private JSONObject login(JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_code", s(q, "member_code"));
        JSONObject u = m == null ? null : find(t(m, "users"), "user_code", s(q, "user_code"));
        boolean ok = u != null && s(u, "password").equals(s(q, "password"));
        JSONObject r = new JSONObject();
        for (String k : new String[] {"member_key", "member_id", "member_name"}) {
            r.put(k, ok ? s(m, k) : "");
        }
        for (String k : new String[] {"employee_id", "employee_name", "default_module", "crew_id", "city", "state",
                "access_barcode", "photo"}) {
            r.put(k, ok ? s(u, k) : "");
        }
        return r.put("return_message", ok ? "success" : "Invalid User ID or Password");
    }

    /** MemberData / MemberDataA: rows of return_code and return_description(N) per member_request. */
    private JSONArray lists(JSONObject m, JSONObject q) throws JSONException {
        String f = s(q, "member_request_filter");
        JSONObject user = find(t(m, "users"), "user_code", s(q, "user_code"));
        JSONArray out = new JSONArray();
        switch (s(q, "member_request")) {
            case "facility":
                for (JSONObject r : rows(m, "facilities")) out.put(item(s(r, "id"), s(r, "name"), s(r, "name")));
                break;
            case "location":
                for (JSONObject r : rows(m, "locations")) {
                    if (match(f, s(r, "facility_id"))) out.put(item(s(r, "id"), s(r, "name"), s(r, "name")));
                }
                break;
            case "asset_classes":
                for (JSONObject r : rows(m, "classes")) {
                    if (match(f, s(r, "category_id"))) {
                        out.put(item(s(r, "asset_class_id"), s(r, "asset_class_name"), s(r, "asset_class_code")));
                    }
                }
                break;
            case "asset_category":
                for (JSONObject r : rows(m, "categories")) out.put(item(s(r, "id"), s(r, "name"), s(r, "name")));
                break;
            case "process":
                for (JSONObject r : rows(m, "processes")) out.put(item(s(r, "id"), s(r, "name"), s(r, "name")));
                break;
            case "parent_assets":
                for (JSONObject r : rows(m, "assets")) {
                    if (match(f, s(r, "facility_id"))) out.put(item(s(r, "asset_id"), s(r, "asset_desc"), s(r, "asset_code")));
                }
                break;
            case "vendor_autocomplete":
                for (JSONObject r : rows(m, "vendors")) {
                    if (out.length() < 10 && contains(s(r, "name"), f)) out.put(item(s(r, "id"), s(r, "name"), s(r, "address")));
                }
                if (out.length() == 0) {
                    // A null name is how the app learns that no manufacturer matches.
                    out.put(obj("return_code", "", "return_description", JSONObject.NULL, "return_description2", ""));
                }
                break;
            case "conditions_list":
                for (JSONObject r : rows(m, "conditions")) out.put(item(s(r, "code"), s(r, "name"), s(r, "name")));
                break;
            case "job_type":
                for (JSONObject r : rows(m, "job_types")) out.put(item(s(r, "code"), s(r, "name"), s(r, "name")));
                break;
            case "dept_crew":
                for (JSONObject r : rows(m, "crews")) out.put(item(s(r, "code"), s(r, "name"), s(r, "name")));
                break;
            case "task_by_job_type":
            case "task_by_default_job_type":
                for (JSONObject r : rows(m, "tasks")) {
                    if (match(f, s(r, "job_type"))) out.put(item(s(r, "code"), s(r, "name"), s(r, "job_type")));
                }
                break;
            case "pms":
                return user == null ? out : pms(m, user);
            case "pm_child_assets":
                return user == null ? out : pmChildAssets(m, user);
            case "cm":
                return user == null ? out : cms(m, user);
            default:
        }
        return out;
    }

    /** The user's crew's work orders of a type (CM: also the unassigned ones), in the saved sort order. */
    private List<JSONObject> workOrders(JSONObject m, JSONObject user, String type) {
        String crew = s(user, "crew_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject w : rows(m, "work_orders")) {
            if (type.equals(s(w, "type")) && (crew.equals(s(w, "crew")) || "CM".equals(type) && s(w, "crew").isEmpty())) {
                list.add(w);
            }
        }
        List<String> order = Arrays.asList(s(m, "sort_order").split(","));
        list.sort(Comparator.comparingInt(w -> {
            for (String id : new String[] {s(w, "wo_id"), s(w, "wo_id") + "PM", s(w, "wo_id") + "CM"}) {
                if (order.contains(id)) return order.indexOf(id);
            }
            return Integer.MAX_VALUE;
        }));
        return list;
    }

    private JSONArray pms(JSONObject m, JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject w : workOrders(m, user, "PM")) {
            JSONObject a = asset(m, s(w, "asset_id"));
            int done = 0;
            List<JSONObject> kids = children(m, s(w, "asset_id"));
            for (JSONObject k : kids) {
                if (!before(s(k, "last_inspected_date"), s(w, "request_date"))) done++;
            }
            out.put(obj("return_code", s(w, "wo_id"), "return_description", s(w, "rec_id"),
                    "return_description2", s(find(t(m, "tasks"), "code", s(w, "task_code")), "name"),
                    "return_description3", s(w, "job_type"),
                    "return_description4", s(find(t(m, "crews"), "code", s(w, "crew")), "name"),
                    "return_description5", s(a, "asset_desc"), "return_description6", s(w, "asset_id"),
                    "return_description7", s(w, "task_code"), "return_description8", s(w, "due_date"),
                    "return_description9", String.valueOf(kids.size()), "return_description10", String.valueOf(done),
                    "return_description11", s(a, "last_inspected_date"), "return_description12", s(w, "request_date"),
                    "return_description13", s(a, "asset_code"), "return_description14", s(a, "asset_class_id"),
                    "service_type_code", "PM", "completed", s(w, "status")));
        }
        return out;
    }

    private JSONArray pmChildAssets(JSONObject m, JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject w : workOrders(m, user, "PM")) {
            JSONObject p = asset(m, s(w, "asset_id"));
            if (p == null || seen.contains(s(p, "asset_id"))) continue;
            seen.add(s(p, "asset_id"));
            for (JSONObject k : children(m, s(p, "asset_id"))) {
                out.put(obj("return_code", s(k, "asset_id"), "return_description", s(k, "asset_desc"),
                        "return_description2", s(k, "asset_code"),
                        "return_description3", s(find(t(m, "classes"), "asset_class_id", s(k, "asset_class_id")), "asset_class_name"),
                        "return_description4", s(k, "asset_class_id"), "return_description5", s(p, "asset_id"),
                        "return_description6", s(k, "last_inspected_date"), "return_description7", s(p, "asset_desc"),
                        "return_description8", s(p, "asset_code")));
            }
        }
        return out;
    }

    private JSONArray cms(JSONObject m, JSONObject user) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject w : workOrders(m, user, "CM")) {
            JSONObject a = asset(m, s(w, "asset_id"));
            out.put(obj("return_code", s(w, "wo_id"), "return_description", s(w, "rec_id"),
                    "return_description2", s(a, "asset_code"),
                    "return_description4", s(find(t(m, "crews"), "code", s(w, "crew")), "name"),
                    "return_description5", s(a, "asset_desc"), "return_description6", s(w, "asset_id"),
                    "return_description7", s(w, "task_code"), "return_description8", s(w, "due_date"),
                    "return_description9", s(w, "problem"), "return_description10", s(w, "comments"),
                    "return_description11", s(find(t(m, "tasks"), "code", s(w, "task_code")), "name"),
                    "return_description12", s(w, "request_date"), "service_type_code", "CM", "completed", s(w, "status")));
        }
        return out;
    }

    // ------------------------------------------------------------------ inspections

    private JSONArray surveys(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        String style = s(q, "survey_style");
        JSONArray out = new JSONArray();
        for (JSONObject r : rows(m, "surveys")) {
            boolean byAsset = a == null || style.isEmpty()
                    || "ASSET_CATEGORY".equals(style) && !s(r, "category_id").isEmpty()
                        && s(r, "category_id").equals(s(find(t(m, "classes"), "asset_class_id", s(a, "asset_class_id")), "category_id"))
                    || "PROCESS_ID".equals(style) && !s(r, "process_id").isEmpty() && s(r, "process_id").equals(s(a, "process_id"));
            if (match(s(q, "survey_id"), s(r, "survey_id")) && match(s(q, "dept_id"), s(r, "dept_id"))
                    && match(s(q, "asset_class_id"), s(r, "asset_class_id")) && byAsset) {
                out.put(pick(r, "survey_id", "survey_code", "survey_name", "dept_id", "intro_text", "survey_header",
                        "survey_footer", "survey_style", "survey_template", "task_id", "asset_class_id", "skip_asset_edit_flag"));
            }
        }
        return out;
    }

    private JSONArray questions(JSONObject m, JSONObject q) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rows(m, "questions")) {
            if (match(s(q, "survey_id"), s(r, "survey_id_FK")) && match(s(q, "survey_question_id"), s(r, "survey_question_id"))) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparing((JSONObject r) -> s(r, "survey_id_FK")).thenComparingInt(r -> num(s(r, "sort_order"))));
        JSONArray out = new JSONArray();
        for (JSONObject r : list) {
            out.put(pick(r, "survey_question_id", "survey_question_code", "survey_question", "survey_style", "sort_order",
                    "question_type", "comment_field_label", "internal_numeric_field", "require_answer_to_question",
                    "q_email_recepients", "comment_field_enabled", "survey_id_FK"));
        }
        return out;
    }

    private JSONArray answers(JSONObject m, JSONObject q) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rows(m, "answers")) {
            JSONObject question = find(t(m, "questions"), "survey_question_id", s(r, "survey_question_id"));
            if (match(s(q, "survey_answer_id"), s(r, "survey_answer_id")) && match(s(q, "survey_question_id"), s(r, "survey_question_id"))
                    && match(s(q, "survey_id"), s(question, "survey_id_FK"))) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparing((JSONObject r) -> s(r, "survey_question_id")).thenComparingInt(r -> num(s(r, "answer_sort_order"))));
        JSONArray out = new JSONArray();
        for (JSONObject r : list) {
            out.put(pick(r, "survey_answer_id", "survey_answer_name", "survey_question_id", "list_value",
                    "survey_answer_response_style", "answer_sort_order", "condition_code", "DefaultValue"));
        }
        return out;
    }

    private JSONArray saveResult(JSONObject m, JSONObject q) throws JSONException {
        JSONObject survey = find(t(m, "surveys"), "survey_id", s(q, "survey_inspection_id"));
        JSONObject a = asset(m, s(q, "asset_id"));
        if (survey == null || a == null || s(q, "answer_id_array").isEmpty()) {
            return arr(obj("results_id", "0", "return_message", survey == null ? "Unknown survey" : a == null ? "Unknown asset" : "No answers"));
        }
        JSONArray results = t(m, "results");
        String id = nextId(results, "results_id");
        results.put(obj("results_id", id, "survey_id", s(survey, "survey_id"), "asset_id", s(a, "asset_id"),
                "wo_rec_id", s(q, "wo_rec_id"), "task_id", s(q, "task_id"), "module", s(q, "module"),
                "user_code", s(q, "user_code"), "date", today(), "answer_id_array", s(q, "answer_id_array")));
        a.put("last_inspected_date", today());
        return arr(obj("results_id", id, "return_message", "SUCCESS"));
    }

    /** The answers of a result as the form reads them: "Q<question id>" → answer name or typed text. */
    private JSONObject responses(JSONObject m, JSONObject result) throws JSONException {
        JSONObject o = new JSONObject();
        for (String entry : s(result, "answer_id_array").split("\\^")) {
            int comma = entry.indexOf(',');
            JSONObject answer = find(t(m, "answers"), "survey_answer_id", comma < 0 ? entry : entry.substring(0, comma));
            String text = comma < 0 ? "" : entry.substring(comma + 1);
            if (answer != null) {
                // Only a choice answer stands for its name; a typed answer that is empty stays empty.
                boolean choice = s(answer, "survey_answer_response_style").matches("RADIO|CHECKBOX");
                o.put("Q" + s(answer, "survey_question_id"), text.isEmpty() && choice ? s(answer, "survey_answer_name") : text);
            }
        }
        return o;
    }

    /** "Question: answer; ..." of a responses object, for the pages. */
    private static String readable(JSONObject m, JSONObject responses) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; responses.names() != null && i < responses.names().length(); i++) {
            String key = responses.names().getString(i);
            b.append(b.length() == 0 ? "" : "; ").append(s(find(t(m, "questions"), "survey_question_id", key.substring(1)), "survey_question"))
                    .append(": ").append(responses.optString(key));
        }
        return b.toString();
    }

    /** GET GetInspectionResultsHistory: the survey's results, newest first. */
    private JSONObject history(JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_key", s(q, "member_key"));
        JSONArray out = new JSONArray();
        List<JSONObject> results = m == null ? new ArrayList<>() : rows(m, "results");
        for (int i = results.size() - 1; i >= 0; i--) {
            JSONObject r = results.get(i);
            if (s(r, "survey_id").equals(s(q, "inspection_id"))) {
                out.put(obj("results_id", s(r, "results_id"), "asset_id", s(r, "asset_id"),
                        "asset_code", s(asset(m, s(r, "asset_id")), "asset_code"), "inspection_date", s(r, "date"),
                        "user_code", s(r, "user_code"), "responses", responses(m, r).toString()));
            }
        }
        return obj("Results", out);
    }

    // ------------------------------------------------------------------ users, assets, classes

    private JSONArray featureAccess(JSONObject m, JSONObject q) throws JSONException {
        JSONObject u = find(t(m, "users"), "user_code", s(q, "user_code"));
        String right = s(q, "level1") + "/" + s(q, "level2") + "/" + s(q, "level3");
        JSONObject rights = u == null ? null : u.optJSONObject("rights");
        return arr(obj("bln_access", rights == null ? "FALSE" : rights.optString(right, "FALSE")));
    }

    private JSONArray mapType(JSONObject m, JSONObject q) throws JSONException {
        boolean known = find(t(m, "users"), "user_code", s(q, "user_id")) != null;
        return arr(obj("return_message", known ? "SUCCESS" : "Unknown user", "map_type", s(m, "map_type")));
    }

    private JSONArray assets(JSONObject m, JSONObject q) throws JSONException {
        String mode = s(q, "mode").toUpperCase();
        String keyword = "KEYWORD".equals(mode) ? s(q, "asset_desc") : "";
        String parent = "PARENTANDASSET".equals(mode) ? s(q, "parent_id") : s(q, "parent_asset_id");
        JSONArray out = new JSONArray();
        for (JSONObject a : rows(m, "assets")) {
            if (match(s(q, "facility_id"), s(a, "facility_id")) && match(s(q, "location_id"), s(a, "location_id"))
                    && match(s(q, "asset_class_id"), s(a, "asset_class_id")) && match(s(q, "asset_code"), s(a, "asset_code"))
                    && (contains(s(a, "asset_desc"), keyword) || contains(s(a, "asset_code"), keyword))
                    && (parent.isEmpty() || parent.equals(s(a, "asset_id")) || parent.equals(s(a, "parent_id")))
                    && !("1".equals(s(q, "showNotInspected")) && today().equals(s(a, "last_inspected_date")))) {
                out.put(assetRow(m, a));
            }
        }
        return out;
    }

    /** An asset with every key the app's asset readers want. */
    private JSONObject assetRow(JSONObject m, JSONObject a) throws JSONException {
        JSONObject c = find(t(m, "classes"), "asset_class_id", s(a, "asset_class_id"));
        JSONObject p = asset(m, s(a, "parent_id"));
        return pick(a, "asset_id", "asset_code", "asset_desc", "asset_class_id", "serial_no", "model_no", "barcode",
                "facility_id", "location_id", "parent_id", "mfg_id", "latitude", "longitude", "last_inspected_date")
                .put("asset_class_name", s(c, "asset_class_name"))
                .put("interface_asset_class_id", s(c, "interface_asset_class_id"))
                .put("parent_asset_code", s(p, "asset_code")).put("parent_asset_desc", s(p, "asset_desc"))
                .put("facility_name", s(find(t(m, "facilities"), "id", s(a, "facility_id")), "name"))
                .put("location", s(find(t(m, "locations"), "id", s(a, "location_id")), "name"))
                .put("mfg_name", s(find(t(m, "vendors"), "id", s(a, "mfg_id")), "name"))
                .put("return_message", JSONObject.NULL);
    }

    private JSONArray saveImageFile(JSONObject m, JSONObject q) throws JSONException {
        if (s(q, "image_file").isEmpty()) {
            return arr(obj("return_message", "Invalid file name"));
        }
        t(m, "image_files").put(obj("file", s(q, "image_file"), "desc", s(q, "image_desc"), "parent_feature", s(q, "parent_feature"),
                "parent_feature_id", s(q, "parent_feature_id"), "employee_id", s(q, "employee_id"), "date", today()));
        return arr(obj("return_message", "SUCCESS"));
    }

    private JSONArray sortOrder(JSONObject m, JSONObject q) throws JSONException {
        m.put("sort_order", s(q, "id_list"));
        return arr(obj("return_message", "SUCCESS"));
    }

    private JSONArray assetByBarcode(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = find(t(m, "assets"), "barcode", s(q, "barcode").trim());
        JSONObject r = a == null ? obj("asset_id", "", "asset_code", "", "asset_desc", "", "asset_class_id", "",
                "return_message", "Barcode not assigned") : assetRow(m, a).put("return_message", "SUCCESS");
        return arr(r.put("return_code", s(a, "barcode")));
    }

    private JSONArray assignedBarcode(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        return arr(obj("return_code", s(a, "barcode"), "asset_id", s(a, "asset_id"),
                "return_message", a == null ? "Asset not found" : "SUCCESS"));
    }

    private JSONArray assignBarcode(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        String code = s(q, "barcode").trim();
        JSONObject other = find(t(m, "assets"), "barcode", code);
        String msg = a == null ? "Asset not found" : code.isEmpty() ? "Invalid barcode"
                : other != null && other != a ? "Barcode already assigned to " + s(other, "asset_code") : null;
        if (msg == null) {
            a.put("barcode", code);
            msg = "Barcode Assigned Successfully";
        }
        return arr(obj("return_message", msg));
    }

    private JSONArray transfer(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = byCode(m, s(q, "asset_code"));
        JSONObject l = find(t(m, "locations"), "id", s(q, "location_id"));
        String parentCode = s(q, "parent_barcode_value").trim();
        JSONObject p = byCode(m, parentCode);
        String msg = a == null ? "Asset not found: " + s(q, "asset_code")
                : find(t(m, "facilities"), "id", s(q, "facility_id")) == null ? "Invalid facility"
                : l == null || !s(l, "facility_id").equals(s(q, "facility_id")) ? "Invalid location"
                : !parentCode.isEmpty() && (p == null || p == a) ? "Parent asset not found: " + parentCode : null;
        if (msg == null) {
            a.put("facility_id", s(q, "facility_id")).put("location_id", s(l, "id"));
            if (p != null) a.put("parent_id", s(p, "asset_id"));
            msg = "Asset Transferred Successfully";
        }
        return arr(obj("return_message", msg));
    }

    private JSONArray editAsset(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        String parentCode = s(q, "parent_barcode_value").trim();
        JSONObject p = byCode(m, parentCode);
        String msg = a == null ? "Asset not found" : s(q, "asset_desc").trim().isEmpty() ? "Invalid Asset Description"
                : !parentCode.isEmpty() && (p == null || p == a) ? "Parent asset not found: " + parentCode
                : q.has("mfg_id") && find(t(m, "vendors"), "id", s(q, "mfg_id")) == null ? "Manufacturer not found"
                : q.has("asset_class_id") && find(t(m, "classes"), "asset_class_id", s(q, "asset_class_id")) == null ? "Invalid asset class" : null;
        if (msg == null) {
            for (String k : new String[] {"asset_code", "asset_desc", "model_no", "serial_no", "mfg_id", "asset_class_id"}) {
                if (q.has(k) && !("asset_code".equals(k) && s(q, k).trim().isEmpty())) a.put(k, s(q, k).trim());
            }
            if (p != null) a.put("parent_id", s(p, "asset_id"));
            msg = "Asset " + s(a, "asset_code") + " saved";
        }
        return arr(obj("return_message", msg));
    }

    private JSONArray saveVendor(JSONObject m, JSONObject q) throws JSONException {
        JSONArray vendors = t(m, "vendors");
        String name = s(q, "vendor_name").trim();
        String msg = name.isEmpty() ? "Invalid manufacturer name"
                : find(vendors, "name", name) != null ? "Manufacturer " + name + " already exists" : null;
        if (msg == null) {
            String code = s(q, "vendor_code").trim();
            vendors.put(obj("id", nextId(vendors, "id"), "code", code.isEmpty() ? name.toUpperCase() : code, "name", name, "address", ""));
            msg = "Manufacturer " + name + " saved";
        }
        return arr(obj("return_message", msg));
    }

    private JSONArray nameplate(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        String classId = s(q, "asset_class_id").isEmpty() ? s(a, "asset_class_id") : s(q, "asset_class_id");
        JSONObject c = find(t(m, "classes"), "asset_class_id", classId);
        JSONArray columns = c == null ? null : c.optJSONArray("nameplate");
        JSONObject values = a == null ? null : a.optJSONObject("nameplate");
        JSONArray out = new JSONArray();
        for (int i = 0; a != null && columns != null && i < columns.length(); i++) {
            String label = columns.getString(i);
            out.put(obj("label", label, "value", values == null ? "" : values.optString(label, ""), "input_id", "np" + i,
                    "return_message", "SUCCESS"));
        }
        if (out.length() == 0) {
            out.put(obj("label", "", "value", "", "input_id", "", "return_message", "No Columns exist in Asset Class"));
        }
        return out;
    }

    /** Labels and values come as "^L1^L2" and "^v1^v2". The reply is shown as it is. */
    private String saveNameplate(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "asset_id"));
        if (a == null) {
            return "Asset not found";
        }
        String[] labels = s(q, "nameplateFieldsList").split("\\^", -1);
        String[] values = s(q, "nameplateFieldsListValue").split("\\^", -1);
        JSONObject plate = a.optJSONObject("nameplate");
        if (plate == null) {
            plate = new JSONObject();
            a.put("nameplate", plate);
        }
        int n = 0;
        for (int i = 0; i < labels.length && i < values.length; i++) {
            if (!labels[i].isEmpty()) {
                plate.put(labels[i], values[i]);
                n++;
            }
        }
        return "Nameplate saved (" + n + " values)";
    }

    /** The absolute-URL class search: classes of the interface class whose name contains the text. */
    private JSONArray caltelorClasses(JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_key", s(q, "member_key"));
        JSONArray out = new JSONArray();
        for (JSONObject member : m == null ? rows(db, "members") : Arrays.asList(m)) {
            for (JSONObject c : rows(member, "classes")) {
                if (match(s(q, "interface_asset_class_id"), s(c, "component_of")) && contains(s(c, "asset_class_name"), s(q, "asset_class_name"))) {
                    out.put(pick(c, "asset_class_id", "asset_class_code", "asset_class_name"));
                }
            }
        }
        return out;
    }

    private JSONArray classesById(JSONObject m, JSONObject q) throws JSONException {
        List<String> ids = Arrays.asList(s(q, "interface_asset_class_ids").split(","));
        JSONArray out = new JSONArray();
        for (JSONObject c : rows(m, "classes")) {
            if (ids.contains(s(c, "asset_class_id"))) out.put(pick(c, "asset_class_id", "asset_class_code", "asset_class_name"));
        }
        return out;
    }

    /** GPSTracker: new asset (ASSET), new component (COMPONENT), a point (UPDATE_COORDINATES), else an event. */
    private JSONObject gps(JSONObject m, JSONObject q) throws JSONException {
        String source = s(q, "rec_source").toUpperCase();
        JSONArray assets = t(m, "assets");
        if ("UPDATE_COORDINATES".equals(source)) {
            JSONObject a = asset(m, s(q, "rec_source_ref_no"));
            if (a == null) return obj("rec_id", "0", "return_message", "Asset not found");
            place(a, q);
            return obj("rec_id", s(a, "asset_id"), "return_message", "SUCCESS");
        }
        if (!"ASSET".equals(source) && !"COMPONENT".equals(source)) {
            JSONArray events = t(m, "gps_events");
            String id = nextId(events, "rec_id");
            events.put(new JSONObject(q.toString()).put("rec_id", id).put("date", today()));
            return obj("rec_id", id, "return_message", "SUCCESS");
        }
        boolean component = "COMPONENT".equals(source);
        JSONObject c = find(t(m, "classes"), "asset_class_id", s(q, component ? "asset_class_id" : "ConditionCode"));
        JSONObject p = component ? asset(m, s(q, "asset_id")) : null;
        JSONObject l = component ? find(t(m, "locations"), "id", s(p, "location_id")) : find(t(m, "locations"), "id", s(q, "location_id"));
        if (c == null || component && p == null) {
            return obj("rec_id", "0", "rec_code", "", "return_message", c == null ? "Invalid asset class" : "Parent asset not found");
        }
        String id = nextId(assets, "asset_id");
        String facility = component ? s(p, "facility_id") : s(q, "facility_id").isEmpty() ? s(l, "facility_id") : s(q, "facility_id");
        JSONObject a = obj("asset_id", id, "asset_code", "A-" + id,
                "asset_desc", component ? s(c, "asset_class_name") : s(q, "Address").trim(), "asset_class_id", s(c, "asset_class_id"),
                "facility_id", facility, "location_id", s(l, "id"), "parent_id", s(p, "asset_id"), "barcode", "",
                "serial_no", "", "model_no", "", "mfg_id", "", "process_id", component ? s(p, "process_id") : s(q, "process_id"),
                "latitude", "", "longitude", "", "address", s(q, "street_name"), "locality", "", "postal_code", "",
                "state", "", "country", "", "last_inspected_date", "", "rating", "", "nameplate", new JSONObject());
        if (!component) place(a, q);
        assets.put(a);
        return obj("rec_id", id, "rec_code", "A-" + id,
                "return_message", component ? s(c, "asset_class_name") + " A-" + id + " added to " + s(p, "asset_code") : "SUCCESS");
    }

    private static void place(JSONObject a, JSONObject q) throws JSONException {
        a.put("latitude", s(q, "Latitude")).put("longitude", s(q, "Longitude")).put("address", s(q, "Address"))
                .put("locality", s(q, "Locality")).put("postal_code", s(q, "PostalCode")).put("state", s(q, "StateName"))
                .put("country", s(q, "CountryCode"));
    }

    /** MapData: asset markers (all, by facility, or by an id list) or PM markers, only points that exist. */
    private JSONArray mapData(JSONObject m, JSONObject q) throws JSONException {
        String request = s(q, "member_request"), filter = s(q, "member_request_filter");
        boolean all = filter.isEmpty() || "CURRENT".equalsIgnoreCase(filter);
        List<String> ids = Arrays.asList(filter.split(","));
        JSONArray out = new JSONArray();
        if ("pms".equals(request)) {
            for (JSONObject w : rows(m, "work_orders")) {
                JSONObject a = asset(m, s(w, "asset_id"));
                if (!"PM".equals(s(w, "type")) || !hasPoint(a) || !(all || filter.equals(s(a, "facility_id")))) continue;
                out.put(marker(m, a).put("rec_source_ref_no", s(w, "wo_id"))
                        .put("task_desc", s(find(t(m, "tasks"), "code", s(w, "task_code")), "name")).put("call_id", s(w, "rec_id"))
                        .put("rec_status", s(w, "status")).put("status", s(w, "status"))
                        .put("description2", s(find(t(m, "crews"), "code", s(w, "crew")), "name")).put("task_id", s(w, "task_code")));
            }
            return out;
        }
        boolean byIds = "asset_markers_by_asset_code_ids".equals(request);
        for (JSONObject a : rows(m, "assets")) {
            if (hasPoint(a) && (all || (byIds ? ids.contains(s(a, "asset_id")) || ids.contains(s(a, "asset_code"))
                    : filter.equals(s(a, "facility_id"))))) {
                out.put(marker(m, a));
            }
        }
        return out;
    }

    private JSONObject marker(JSONObject m, JSONObject a) throws JSONException {
        JSONObject c = find(t(m, "classes"), "asset_class_id", s(a, "asset_class_id"));
        boolean open = false;
        for (JSONObject w : rows(m, "work_orders")) {
            open |= "CM".equals(s(w, "type")) && s(w, "asset_id").equals(s(a, "asset_id")) && !done(w);
        }
        String icon = open ? "RED" : today().equals(s(a, "last_inspected_date")) ? "GREEN"
                : s(a, "last_inspected_date").isEmpty() ? "ORANGE" : "BLUE";
        return obj("latitude", s(a, "latitude"), "longitude", s(a, "longitude"), "description", s(a, "asset_desc"),
                "Locality", s(find(t(m, "locations"), "id", s(a, "location_id")), "name"),
                "asset_class_name", s(c, "asset_class_name"),
                "feature_class", s(find(t(m, "facilities"), "id", s(a, "facility_id")), "name"),
                "feature_class_id", s(a, "asset_id"), "rec_source_ref_no", s(a, "asset_code"), "task_desc", s(c, "asset_class_name"),
                "call_id", s(a, "asset_class_id"), "icon", icon, "last_inspected_date", s(a, "last_inspected_date"),
                "facility_id", s(a, "facility_id"), "rec_status", "", "status", "", "description2", "", "task_id", "");
    }

    // ------------------------------------------------------------------ work orders, conditions, images

    private JSONArray createWorkOrder(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = asset(m, s(q, "AssetID"));
        JSONObject task = find(t(m, "tasks"), "code", s(q, "TaskCode"));
        String msg = a == null ? "Asset not found"
                : find(t(m, "job_types"), "code", s(q, "JobTypeCode")) == null || task == null ? "Invalid job type or task"
                : s(q, "Problem").trim().isEmpty() ? "Invalid problem" : null;
        if (msg != null) {
            return arr(obj("return_message", msg));
        }
        JSONArray wos = t(m, "work_orders");
        String id = nextId(wos, "wo_id");
        String status = "1".equals(s(q, "TaskCompleted")) ? "CP" : s(q, "StatusCode").isEmpty() ? "U" : s(q, "StatusCode");
        wos.put(obj("wo_id", id, "rec_id", nextId(wos, "rec_id"), "type", "CM", "asset_id", s(a, "asset_id"),
                "job_type", s(q, "JobTypeCode"), "task_code", s(task, "code"), "crew", s(q, "CrewCode"), "status", status,
                "problem", s(q, "Problem").trim(), "comments", "", "due_date", "", "request_date", today(), "created_by", s(q, "UserID")));
        return arr(obj("return_message", "SUCCESS", "woID", id));
    }

    private JSONArray workOrdersOfAsset(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = byCode(m, s(q, "asset_code"));
        JSONArray out = new JSONArray();
        for (JSONObject w : rows(m, "work_orders")) {
            if (a != null && s(w, "asset_id").equals(s(a, "asset_id")) && !done(w)) {
                String task = s(find(t(m, "tasks"), "code", s(w, "task_code")), "name");
                out.put(obj("so_wo_id", s(w, "wo_id"), "task_desc", task.isEmpty() ? s(w, "problem") : task,
                        "problem", s(w, "problem"), "status", s(w, "status")));
            }
        }
        return out;
    }

    private JSONArray updateWorkOrder(JSONObject m, JSONObject q) throws JSONException {
        JSONObject w = find(t(m, "work_orders"), "wo_id", s(q, "wo_id"));
        if (w == null) return arr(obj("return_message", "Work order not found"));
        if (q.has("so_wo_status_code")) w.put("status", s(q, "so_wo_status_code"));
        if (q.has("comments")) w.put("comments", s(q, "comments"));
        return arr(obj("return_message", "SUCCESS"));
    }

    /** Conditions marked on an asset's picture become a corrective work order (or join the given one). */
    private JSONArray saveConditions(JSONObject m, JSONObject q) throws JSONException {
        JSONObject a = byCode(m, s(q, "asset_code"));
        if (a == null) return arr(obj("return_code", "0", "return_message", "Asset not found"));
        StringBuilder problem = new StringBuilder();
        for (String code : s(q, "conditions_list").split(",")) {
            JSONObject c = find(t(m, "conditions"), "code", code.trim());
            if (c != null) problem.append(problem.length() == 0 ? "" : ", ").append(s(c, "name"));
        }
        if (!s(q, "comments").isEmpty()) problem.append(problem.length() == 0 ? "" : ": ").append(s(q, "comments"));
        JSONArray wos = t(m, "work_orders");
        JSONObject w = find(wos, "wo_id", s(q, "so_wo_id"));
        if (w == null) {
            w = obj("wo_id", nextId(wos, "wo_id"), "rec_id", nextId(wos, "rec_id"), "type", "CM", "asset_id", s(a, "asset_id"),
                    "job_type", "", "task_code", "", "crew", "", "status", "U", "problem", "", "comments", "", "due_date", "",
                    "request_date", today(), "created_by", s(q, "user_code"));
            wos.put(w);
        }
        w.put("problem", problem.toString()).put("comments", "Marked at " + s(q, "left") + "," + s(q, "top"));
        if (!s(q, "asset_rating").isEmpty()) a.put("rating", s(q, "asset_rating"));
        return arr(obj("return_code", s(w, "wo_id"), "return_message", "SUCCESS"));
    }

    private JSONArray images(JSONObject m, JSONObject q) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject i : rows(m, "images")) {
            if (s(i, "module").equalsIgnoreCase(s(q, "module")) && s(i, "rec_id").equals(s(q, "so_wo_id"))) {
                out.put(obj("image_url", imagePath(m, i), "root_url", url, "comments", s(i, "comments")));
            }
        }
        return out;
    }

    private static String imagePath(JSONObject m, JSONObject image) {
        return "images/" + s(m, "member_id") + "/" + s(image, "image_id") + "/" + s(image, "file");
    }

    /** WSUploadForm.aspx/: the Base64 JPEG of a record (modulecode, recid). Plain text reply. */
    private String upload(JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_key", s(q, "memberkey"));
        if (m == null || s(q, "image_data").isEmpty()) {
            return m == null ? "ERROR: invalid member key" : "ERROR: no image data";
        }
        JSONArray images = t(m, "images");
        String file = s(q, "FileName").isEmpty() ? s(q, "filename") : s(q, "FileName");
        images.put(obj("image_id", nextId(images, "image_id"), "module", s(q, "modulecode").isEmpty() ? "CM" : s(q, "modulecode"),
                "rec_id", s(q, "recid").isEmpty() ? s(q, "id") : s(q, "recid"), "file", new java.io.File(file).getName(),
                "comments", s(q, "comments"), "user_code", s(q, "empcode"), "date", today(), "data", s(q, "image_data")));
        return "SUCCESS";
    }

    /** GET images/<member id>/<image id>/<file>: the stored JPEG. */
    private Reply image(String[] parts) {
        JSONObject m = parts.length > 3 ? find(t(db, "members"), "member_id", parts[2]) : null;
        JSONObject i = m == null ? null : find(t(m, "images"), "image_id", parts[3]);
        return i == null ? new Reply(404, "text/plain", "No such image")
                : new Reply(200, "image/jpeg", Base64.getMimeDecoder().decode(s(i, "data")));
    }

    private JSONArray tasksByServiceType(JSONObject m, JSONObject q) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : rows(m, "tasks")) {
            if (!s(r, "service_type").isEmpty() && s(r, "service_type").equals(s(q, "service_type"))) {
                out.put(obj("TaskID", s(r, "code"), "TaskDesc", s(r, "name")));
            }
        }
        // A null TaskDesc is how the app learns that the service type has no tasks.
        return out.length() > 0 ? out : arr(obj("TaskID", "", "TaskDesc", JSONObject.NULL));
    }

    // ------------------------------------------------------------------ web pages

    private Reply page(String p, JSONObject q) throws JSONException {
        JSONObject m = find(t(db, "members"), "member_id", s(q, "mbrID").isEmpty() ? s(q, "mi") : s(q, "mbrID"));
        if (m == null) m = rows(db, "members").get(0);
        if (p.endsWith("/hwm_wo_close.asp")) {
            return workOrderPage(m, q);
        }
        if (p.endsWith("/hwm_asset_view.asp") || p.endsWith("/asset_inspection.asp")) {
            return assetPage(m, byCode(m, s(q, "assetcode")), p.endsWith("/asset_inspection.asp"));
        }
        return new Reply(404, "text/html", html("Page not found", "<p>" + esc(p) + "</p>", ""));
    }

    private Reply assetPage(JSONObject m, JSONObject a, boolean inspection) throws JSONException {
        if (a == null) {
            return new Reply(404, "text/html", html("Asset not found", "", ""));
        }
        JSONObject r = assetRow(m, a);
        StringBuilder b = new StringBuilder("<table>");
        for (String[] f : new String[][] {{"Code", "asset_code"}, {"Description", "asset_desc"}, {"Class", "asset_class_name"},
                {"Facility", "facility_name"}, {"Location", "location"}, {"Parent", "parent_asset_desc"}, {"Barcode", "barcode"},
                {"Serial #", "serial_no"}, {"Model #", "model_no"}, {"Manufacturer", "mfg_name"}, {"Latitude", "latitude"},
                {"Longitude", "longitude"}, {"Last inspected", "last_inspected_date"}}) {
            b.append("<tr><th>").append(f[0]).append("</th><td>").append(esc(s(r, f[1]))).append("</td></tr>");
        }
        b.append("</table>");
        JSONObject plate = a.optJSONObject("nameplate");
        b.append("<h3>Nameplate</h3><ul>");
        for (int i = 0; plate != null && plate.names() != null && i < plate.names().length(); i++) {
            String k = plate.names().getString(i);
            b.append("<li>").append(esc(k)).append(": ").append(esc(plate.optString(k))).append("</li>");
        }
        b.append("</ul><h3>Components</h3><ul>");
        for (JSONObject k : children(m, s(a, "asset_id"))) {
            b.append("<li><a href=\"").append(url).append("hwmAsset/hwm_asset_view.asp?mbrID=").append(s(m, "member_id"))
                    .append("&assetcode=").append(esc(s(k, "asset_code"))).append("\">").append(esc(s(k, "asset_desc"))).append("</a></li>");
        }
        b.append("</ul><h3>Inspections</h3><ul>");
        for (JSONObject sv : rows(m, "surveys")) {
            if (s(sv, "asset_class_id").equals(s(a, "asset_class_id"))) b.append("<li>Survey: ").append(esc(s(sv, "survey_name"))).append("</li>");
        }
        for (JSONObject res : rows(m, "results")) {
            if (!s(res, "asset_id").equals(s(a, "asset_id"))) continue;
            b.append("<li>#").append(s(res, "results_id")).append(' ').append(esc(s(res, "date"))).append(' ')
                    .append(esc(s(find(t(m, "surveys"), "survey_id", s(res, "survey_id")), "survey_name"))).append(": ")
                    .append(esc(readable(m, responses(m, res)))).append("</li>");
        }
        if (!inspection) {
            b.append("</ul><h3>Work orders</h3><ul>");
            for (JSONObject w : rows(m, "work_orders")) {
                if (s(w, "asset_id").equals(s(a, "asset_id"))) {
                    b.append("<li><a href=\"").append(url).append("hwmCMMS/hwm_wo_close.asp?mode=edit&wo=").append(s(w, "wo_id"))
                            .append("\">").append(s(w, "wo_id")).append(s(w, "type")).append("</a> ").append(esc(s(w, "problem")))
                            .append(" (").append(esc(s(w, "status"))).append(")</li>");
                }
            }
            b.append("</ul><h3>Photos</h3><ul>");
            for (JSONObject i : rows(m, "images")) {
                if (s(i, "rec_id").equals(s(a, "asset_id")) && "hpm_asset".equalsIgnoreCase(s(i, "module"))) {
                    b.append("<li><img width=\"120\" src=\"").append(url).append(esc(imagePath(m, i))).append("\"></li>");
                }
            }
            for (JSONObject f : rows(m, "image_files")) {
                if (s(f, "parent_feature_id").equals(s(a, "asset_id"))) b.append("<li>").append(esc(s(f, "file"))).append("</li>");
            }
        }
        b.append("</ul>");
        String title = (inspection ? "Asset inspection: " : "Asset history: ") + s(a, "asset_desc");
        return new Reply(200, "text/html", html(title, b.toString(), camera(s(a, "asset_id"), "hpm_asset")));
    }

    /** The work order page; mode=close completes it with the typed comments. */
    private Reply workOrderPage(JSONObject m, JSONObject q) throws JSONException {
        JSONObject w = find(t(m, "work_orders"), "wo_id", s(q, "wo"));
        if (w == null) {
            return new Reply(404, "text/html", html("Work order not found", "", ""));
        }
        String note = "";
        if ("close".equalsIgnoreCase(s(q, "mode")) && !done(w)) {
            w.put("status", "CP").put("comments", s(q, "comments"));
            note = "<p><b>Work order closed.</b></p>";
        }
        JSONObject a = asset(m, s(w, "asset_id"));
        StringBuilder b = new StringBuilder(note).append("<table>");
        String[][] fields = {{"Work order", s(w, "wo_id") + s(w, "type")}, {"Asset", s(a, "asset_code") + " " + s(a, "asset_desc")},
                {"Job type", s(find(t(m, "job_types"), "code", s(w, "job_type")), "name")},
                {"Task", s(find(t(m, "tasks"), "code", s(w, "task_code")), "name")},
                {"Crew", s(find(t(m, "crews"), "code", s(w, "crew")), "name")}, {"Status", s(w, "status")},
                {"Problem", s(w, "problem")}, {"Comments", s(w, "comments")}, {"Requested", s(w, "request_date")}, {"Due", s(w, "due_date")}};
        for (String[] f : fields) {
            b.append("<tr><th>").append(f[0]).append("</th><td>").append(esc(f[1])).append("</td></tr>");
        }
        b.append("</table>");
        if (!done(w)) {
            b.append("<form method=\"get\" action=\"").append(url).append("hwmCMMS/hwm_wo_close.asp\">")
                    .append("<input type=\"hidden\" name=\"mode\" value=\"close\"><input type=\"hidden\" name=\"wo\" value=\"")
                    .append(s(w, "wo_id")).append("\"><input type=\"hidden\" name=\"mbrID\" value=\"").append(s(m, "member_id"))
                    .append("\"><input name=\"comments\" placeholder=\"Comments\"><button type=\"submit\">Close work order</button></form>");
        }
        b.append("<p><a href=\"").append(url).append("hwmAsset/hwm_asset_view.asp?mbrID=").append(s(m, "member_id"))
                .append("&assetcode=").append(esc(s(a, "asset_code"))).append("\">Asset history</a></p>");
        return new Reply(200, "text/html", html("Work order " + s(w, "wo_id"), b.toString(), camera(s(w, "wo_id"), "WO")));
    }

    private String camera(String recId, String module) {
        return "<button onclick=\"demo.cameraAndroid('" + esc(recId) + "','" + module + "','','" + url + "')\">Photos</button> ";
    }

    /** A page with the app's bridge buttons (the WebView's `demo` object). */
    private static String html(String title, String body, String buttons) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "<p>" + buttons
                + "<button onclick=\"demo.clickOnAndroid()\">Asset search</button> "
                + "<button onclick=\"demo.clickMapDashboard()\">Map dashboard</button> "
                + "<button onclick=\"demo.clickMenuSR()\">Service requests</button></p></body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ------------------------------------------------------------------ data helpers

    static String s(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "");
    }

    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static JSONArray arr(JSONObject row) {
        return new JSONArray().put(row);
    }

    private static JSONObject item(String code, String description, String description2) throws JSONException {
        return obj("return_code", code, "return_description", description, "return_description2", description2);
    }

    private static JSONObject pick(JSONObject row, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) {
            o.put(k, s(row, k));
        }
        return o;
    }

    /** A table of the data, created empty when the seed has none. */
    private static JSONArray t(JSONObject owner, String name) {
        JSONArray a = owner.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                owner.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    private static List<JSONObject> rows(JSONObject owner, String name) {
        JSONArray a = t(owner, name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    /** The first row whose key equals the value (ignoring case); null for an empty value. */
    private static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; !value.isEmpty() && i < a.length(); i++) {
            if (value.equalsIgnoreCase(s(a.optJSONObject(i), key))) return a.optJSONObject(i);
        }
        return null;
    }

    private static String nextId(JSONArray a, String key) {
        long max = 0;
        for (int i = 0; i < a.length(); i++) {
            max = Math.max(max, num(s(a.optJSONObject(i), key)));
        }
        return String.valueOf(max + 1);
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject asset(JSONObject m, String id) {
        return find(t(m, "assets"), "asset_id", id);
    }

    /** An asset by its code or, failing that, by its barcode. */
    private static JSONObject byCode(JSONObject m, String code) {
        JSONObject a = find(t(m, "assets"), "asset_code", code.trim());
        return a != null ? a : find(t(m, "assets"), "barcode", code.trim());
    }

    private static List<JSONObject> children(JSONObject m, String parentId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : rows(m, "assets")) {
            if (!parentId.isEmpty() && parentId.equals(s(a, "parent_id"))) list.add(a);
        }
        return list;
    }

    private static boolean match(String wanted, String value) {
        return wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean done(JSONObject workOrder) {
        return "CP".equals(s(workOrder, "status")) || "AC".equals(s(workOrder, "status"));
    }

    private static boolean hasPoint(JSONObject a) {
        try {
            return a != null && Double.parseDouble(s(a, "latitude")) != 0 && !Double.isNaN(Double.parseDouble(s(a, "longitude")));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String today() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
    }

    /** True when date (MM/dd/yyyy) is missing or earlier than since. */
    private static boolean before(String date, String since) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            return date.isEmpty() || !since.isEmpty() && f.parse(date).before(f.parse(since));
        } catch (ParseException e) {
            return true;
        }
    }
}
