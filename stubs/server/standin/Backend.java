/*
 * Stand-in merchant server (not the real backend): the state, loaded from data/seed.json, and one
 * method per call the app makes. Every reply is computed from the state and the request, with the
 * envelope and field names that the app parses: {code, msg, data}, or {result, request_timestamp,
 * msg} for the helpdesk.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Backend {
    private final Map<String, Object> seed;
    private final List<Map<String, Object>> accounts, cards, customers, plastics, members, catalogue, held,
            feeds, boards, activities, tickets, creditCodes, uses;
    // token -> {uuid, user, push_token}
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    // "<card>:<call>:<transaction_token>" -> the reply it got
    private final Map<String, Object> applied = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long serial = 1000;

    @SuppressWarnings("unchecked")
    Backend(Object seed) {
        this.seed = (Map<String, Object>) seed;
        accounts = list("accounts");
        cards = list("cards");
        customers = list("customers");
        plastics = list("plastics");
        members = list("members");
        catalogue = list("coupons");
        held = list("customer_coupons");
        feeds = list("feeds");
        boards = list("boards");
        activities = list("activities");
        tickets = new ArrayList<>();
        creditCodes = new ArrayList<>();
        uses = new ArrayList<>();
    }

    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    synchronized Object handle(MerchantServer.Request r) {
        String path = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String op = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/privateweb/consent")) {
            return consent(op, r);
        }
        if (op.equals("login")) {
            return login(r);
        }
        Map<String, Object> session = sessions.get(r.get("token"));
        if (session == null || !session.get("uuid").equals(r.get("uuid"))) {
            Map<String, Object> reply = reply(401, "Session expired, please sign in again", null);
            if (op.equals("getmsg") || op.equals("getallboard")) {
                reply.put("result", new ArrayList<>());
            } else if (op.equals("postmsg")) {
                reply.put("result", "Session expired");
            } else if (op.equals("create_ticket")) {
                reply.put("data", obj("serial", ""));
            } else if (op.equals("create_credit_qr")) {
                reply.put("data", "");
            }
            return reply;
        }
        Map<String, Object> account = find(accounts, "user", (String) session.get("user"));
        switch (op) {
            case "get_cards":
                return getCards(account);
            case "check_update":
                return checkUpdate(account, r);
            case "register_token":
                session.put("push_token", r.get("push_token"));
                session.put("service", r.get("service"));
                return reply(200, "Registered", null);
            case "register_plastic_card":
                return registerPlastic(r);
            default:
        }
        Map<String, Object> card = card(account, r.get("card_id"));
        if (card == null) {
            return reply(403, "No such card for this merchant", op.equals("create_ticket") ? obj("serial", "") : null);
        }
        // A transaction_token already applied gets the reply it got then, and changes nothing again
        String once = r.get("transaction_token").isEmpty() ? null
                : str(card, "card_id") + ":" + op + ":" + r.get("transaction_token");
        if (once != null && applied.containsKey(once)) {
            return applied.get(once);
        }
        Object reply = cardCall(op, account, card, r);
        if (once != null && reply instanceof Map && Long.valueOf(200).equals(((Map<?, ?>) reply).get("code"))) {
            applied.put(once, reply);
        }
        return reply;
    }

    private Object cardCall(String op, Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        switch (op) {
            case "get_card_detail": return cardDetail(card);
            case "get_coupons": return coupons(card);
            case "get_card_credit": return reply(200, "Success", card.get("quota"));
            case "get_customer_info": return customerInfo(card, r);
            case "add_customer_point": return addPoint(account, card, r);
            case "use_customer_point_1stop": return usePoint(account, card, r);
            case "cancel_use_customer_point": return cancelUsePoint(account, card, r);
            case "add_customer_credits": return credits(account, card, r, 1);
            case "use_customer_credits": return credits(account, card, r, -1);
            case "add_member": return addMember(account, card, r);
            case "bind_plastic_card": return bindPlastic(card, r);
            case "unbind_plastic_card": return unbindPlastic(r);
            case "get_customer_coupon": return customerCoupon(card, r);
            case "use_customer_coupon": return useCoupon(account, card, r);
            case "v3get_customer_coupons": return customerCoupons(card, r);
            case "force_use_coupon": return forceUseCoupon(account, card, r);
            case "get_customers": return searchCustomers(card, r);
            case "get_feed": return feed(card);
            case "post_feed": return postFeed(account, card, r);
            case "create_ticket": return pointTicket(card, r);
            case "create_credit_qr": return creditCode(card, r);
            case "get_activities": return activities(card, r);
            case "get_activity_detail": return activityDetail(account, card, r, null);
            case "update_activity": return activityDetail(account, card, r, r.get("action"));
            case "getallboard": return boards(card, r);
            case "getmsg": return messages(card, r);
            case "updatestatusmsg": return boardStatus(card, r);
            case "postmsg": return postMessage(account, card, r);
            default: return reply(404, "Unknown call " + op, null);
        }
    }

    // Sign-in and the merchant's account

    private Object login(MerchantServer.Request r) {
        Map<String, Object> account = find(accounts, "user", r.get("user"));
        if (account == null || !str(account, "pass").equalsIgnoreCase(r.get("pass"))) {
            return reply(411, "Wrong username or password", null);
        }
        if (!Boolean.TRUE.equals(account.get("merchant"))) {
            return reply(451, "This account is not a merchant", null);
        }
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            token.append(String.format("%02x", random.nextInt(256)));
        }
        sessions.put(token.toString(), obj("uuid", r.get("uuid"), "user", r.get("user"),
                "device_name", r.get("device_name")));
        return reply(200, "Success", obj("token", token.toString(), "mid", str(account, "mid"),
                "name", str(account, "name"), "position", str(account, "position")));
    }

    private Object getCards(Map<String, Object> account) {
        List<Object> data = new ArrayList<>();
        for (Object id : (List<?>) account.get("cards")) {
            Map<String, Object> card = find(cards, "card_id", (String) id);
            List<Object> permissions = new ArrayList<>();
            for (Object code : (List<?>) account.get("permissions")) {
                permissions.add(obj("perm_code", code));
            }
            data.add(obj("card_id", card.get("card_id"), "name", card.get("name"), "description",
                    card.get("description"), "expired", card.get("expired"), "status", card.get("status"),
                    "permission", permissions));
        }
        // An account without cards gets no list
        return reply(200, data.isEmpty() ? "No card" : "Success", data.isEmpty() ? null : data);
    }

    private Object checkUpdate(Map<String, Object> account, MerchantServer.Request r) {
        @SuppressWarnings("unchecked")
        Map<String, Object> version = (Map<String, Object>) seed.get("version");
        // The newest version: -Dstandin.version, else the seed's
        String newest = System.getProperty("standin.version", str(version, "code_version"));
        long installed = r.get("code_version").isEmpty() ? 0 : Long.parseLong(r.get("code_version"));
        if (installed >= Long.parseLong(newest)) {
            return reply(204, "No update", obj("consent", str(account, "consent")));
        }
        Map<String, Object> data = new LinkedHashMap<>(version);
        data.put("code_version", newest);
        data.put("consent", str(account, "consent"));
        return reply(200, "Update available", data);
    }

    private Object consent(String op, MerchantServer.Request r) {
        String page;
        if (op.equals("approve") || op.equals("close")) {
            Map<String, Object> session = sessions.get(r.get("token"));
            if (op.equals("approve") && session != null) {
                find(accounts, "user", (String) session.get("user")).put("consent", "y");
            }
            page = "<p>" + (op.equals("approve") ? "Thank you for your consent." : "Closed.") + "</p>";
        } else {
            String query = "?token=" + r.get("token") + "&uuid=" + r.get("uuid");
            page = "<h3>Privacy</h3><p>We keep the data of your customers' points, coupons and credits to run "
                    + "the loyalty programme of your shop.</p>"
                    + "<p><a id=\"approve\" href=\"/privateweb/consent/approve" + query + "\">I agree</a></p>"
                    + "<p><a id=\"close\" href=\"/privateweb/consent/close" + query + "\">Not now</a></p>";
        }
        return new MerchantServer.Raw(200, "text/html; charset=utf-8",
                ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // The card

    private Map<String, Object> card(Map<String, Object> account, String id) {
        id = id.startsWith("OL") ? id.substring(2) : id;
        return ((List<?>) account.get("cards")).contains(id) ? find(cards, "card_id", id) : null;
    }

    private Object cardDetail(Map<String, Object> card) {
        Map<String, Object> data = new LinkedHashMap<>(card);
        data.remove("quota");
        data.put("image", "images/card/" + str(card, "card_id") + ".png");
        return reply(200, "Success", data);
    }

    private Object coupons(Map<String, Object> card) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> coupon : where(catalogue, c -> str(c, "card_id").equals(str(card, "card_id")))) {
            data.add(obj("coupon_id", coupon.get("coupon_id"), "detail", coupon.get("detail"), "verify_code",
                    coupon.get("verify_code"), "begin_date", coupon.get("begin_date"), "expire_date",
                    coupon.get("expire_date")));
        }
        return reply(200, "Success", data);
    }

    // Customers and members

    // A plastic card by any of the ids the app reads from it
    private Map<String, Object> plastic(String ident) {
        for (Map<String, Object> plastic : plastics) {
            for (String key : new String[]{"pcard_id", "pcard_no", "nfc", "barcode"}) {
                if (!ident.isEmpty() && ident.equalsIgnoreCase(str(plastic, key))) {
                    return plastic;
                }
            }
        }
        return null;
    }

    private Map<String, Object> membership(Map<String, Object> card, String key, String id) {
        for (Map<String, Object> member : members) {
            if (str(member, "card_id").equals(str(card, "card_id")) && !id.isEmpty() && id.equals(str(member, key))) {
                return member;
            }
        }
        return null;
    }

    // The member that a call names by pcard_id or cuid: an app user (also through a bound plastic
    // card) or the holder of a plastic card
    private Map<String, Object> member(Map<String, Object> card, MerchantServer.Request r) {
        String id = r.get("pcard_id").isEmpty() ? r.get("cuid") : r.get("pcard_id");
        Map<String, Object> plastic = find(plastics, "pcard_id", id);
        if (plastic != null && !str(plastic, "uid").isEmpty()) {
            id = str(plastic, "uid");
        }
        Map<String, Object> member = membership(card, "uid", id);
        return member != null ? member : membership(card, "pcard_id", id);
    }

    private Object customerInfo(Map<String, Object> card, MerchantServer.Request r) {
        String ident = r.params.containsKey("plastic_ident") ? r.get("plastic_ident") : r.get("cuid");
        Map<String, Object> plastic = plastic(ident);
        Map<String, Object> customer = plastic != null && !str(plastic, "uid").isEmpty()
                ? find(customers, "uid", str(plastic, "uid")) : null;
        if (plastic == null) {
            customer = find(customers, "uid", ident);
            if (customer == null) {
                customer = find(customers, "tel", ident);
            }
        }
        if (customer == null && plastic == null) {
            return reply(404, "Customer not found", null);
        }
        if (customer != null) {
            plastic = find(plastics, "uid", str(customer, "uid"));
        }
        Map<String, Object> member = customer != null ? membership(card, "uid", str(customer, "uid"))
                : membership(card, "pcard_id", str(plastic, "pcard_id"));
        Map<String, Object> data = new LinkedHashMap<>();
        String pcardNo = plastic == null ? "" : str(plastic, "pcard_no");
        data.put("user", customer != null ? obj("uid", customer.get("uid"), "username", customer.get("username"))
                : obj("uid", plastic.get("pcard_id"), "username", pcardNo));
        Map<String, Object> person = customer != null ? customer : plastic;
        if (member != null) {
            Map<String, Object> membership = obj("created", member.get("created"), "expired", member.get("expired"),
                    "status", member.get("status"), "branch_name", member.get("branch_name"), "pcard_no", pcardNo);
            membership.put(customer != null ? "uid" : "pcard_id", customer != null ? customer.get("uid")
                    : plastic.get("pcard_id"));
            data.put("card", membership);
            data.put("user_info", obj("pcard_no", pcardNo, "fname", person.get("fname"), "lname",
                    person.get("lname"), "name", customer != null ? customer.get("name") : pcardNo,
                    "uid", customer != null ? customer.get("uid") : null));
            data.put("point", obj("now", member.get("point"), "expiring", member.get("expiring"),
                    "history", member.get("history")));
            List<Object> credits = new ArrayList<>();
            for (Map.Entry<String, Object> credit : map(member, "credits").entrySet()) {
                credits.add(obj("cdid", credit.getKey(), "current", credit.getValue()));
            }
            data.put("credits", credits);
            data.put("remark", str(member, "remark"));
            data.put("tags", str(member, "tags"));
            data.put("level_text", str(member, "level_text"));
        } else if (customer != null) {
            data.put("user_info", obj("name", customer.get("name"), "fname", customer.get("fname"),
                    "lname", customer.get("lname")));
            data.put("remark", "");
        } else {
            data.put("plastic_card", obj("pcard_id", plastic.get("pcard_id"), "pcard_no", pcardNo,
                    "fname", plastic.get("fname"), "lname", plastic.get("lname")));
            data.put("remark", "");
        }
        String uid = customer == null ? "" : str(customer, "uid");
        data.put("available_coupon", String.valueOf(where(held, c -> str(c, "uid").equals(uid) && !uid.isEmpty()
                && str(c, "card_id").equals(str(card, "card_id")) && valid(c)).size()));
        return member != null ? reply(200, "Success", data) : reply(252, "Not a member of this card", data);
    }

    private Object addMember(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        @SuppressWarnings("unchecked")
        Map<String, Object> quota = (Map<String, Object>) card.get("quota");
        long cost = Boolean.TRUE.equals(quota.get("is_free")) ? 0 : num(quota, "credit_add_membership");
        if (num(quota, "credit") < cost) {
            return reply(402, "Not enough credit to add a member", null);
        }
        String key = "uid";
        String id;
        Map<String, Object> level = null;
        if (!r.get("mobile").isEmpty() && !r.get("pcard_id").isEmpty()) {
            // A new NFC card and its holder
            Map<String, Object> plastic = plastic(r.get("pcard_id"));
            if (plastic == null) {
                plastic = obj("pcard_id", "PC" + (++serial), "pcard_no", String.format("9%09d", serial),
                        "nfc", r.get("pcard_id"), "barcode", "", "uid", "");
                plastics.add(plastic);
            }
            plastic.putAll(obj("fname", r.get("fname"), "lname", r.get("lname"), "tel", r.get("mobile"),
                    "birthday", r.get("birthday"), "gender", r.get("gender")));
            key = "pcard_id";
            id = str(plastic, "pcard_id");
            level = find(list(card.get("levels")), "level_id", r.get("level"));
        } else if (!r.get("mobile").isEmpty()) {
            // A member known by phone only
            Map<String, Object> customer = find(customers, "tel", r.get("mobile"));
            if (customer == null) {
                String name = (r.get("fname") + " " + r.get("lname")).trim();
                customer = obj("uid", "P" + (++serial), "uuid", "", "username", r.get("mobile"), "name", name,
                        "fname", r.get("fname"), "lname", r.get("lname"), "tel", r.get("mobile"), "mail", "");
                customers.add(customer);
            }
            id = str(customer, "uid");
        } else if (!r.get("pcard_id").isEmpty()) {
            Map<String, Object> plastic = plastic(r.get("pcard_id"));
            if (plastic == null) {
                return reply(404, "Plastic card not found", null);
            }
            boolean bound = !str(plastic, "uid").isEmpty();
            key = bound ? "uid" : "pcard_id";
            id = bound ? str(plastic, "uid") : str(plastic, "pcard_id");
        } else {
            if (find(customers, "uid", r.get("cuid")) == null) {
                return reply(404, "Customer not found", null);
            }
            id = r.get("cuid");
        }
        if (membership(card, key, id) != null) {
            return reply(400, "Already a member of this card", null);
        }
        LocalDate today = LocalDate.now();
        Map<String, Object> member = obj("card_id", card.get("card_id"), key, id, "created", today.toString(),
                "expired", today.plusYears(1).toString(), "status", "A", "branch_name", account.get("name"),
                "remark", "", "tags", "", "level_text", level == null ? "" : level.get("name"), "point", 0L,
                "expiring", 0L, "credits", new LinkedHashMap<>(), "history", new ArrayList<>());
        members.add(member);
        quota.put("credit", num(quota, "credit") - cost);
        return reply(200, "Member added", obj("credit", quota.get("credit"), "status", "A"));
    }

    private Object registerPlastic(MerchantServer.Request r) {
        String nfc = r.get("nfc");
        String barcode = r.get("barcode");
        if (nfc.isEmpty() && barcode.isEmpty()) {
            return reply(400, "Scan the card's NFC or barcode", null);
        }
        if (plastic(nfc) != null || plastic(barcode) != null) {
            return reply(400, "This plastic card is already registered", null);
        }
        serial++;
        plastics.add(obj("pcard_id", "PC" + serial, "pcard_no", barcode.isEmpty() ? String.format("9%09d", serial)
                : barcode, "nfc", nfc, "barcode", barcode, "fname", "", "lname", "", "tel", "", "uid", ""));
        return reply(200, "Plastic card registered", null);
    }

    private Object bindPlastic(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> customer = find(customers, "uid", r.get("cuid"));
        if (customer == null || membership(card, "uid", r.get("cuid")) == null) {
            return reply(404, "Not a member of this card", null);
        }
        Map<String, Object> plastic = plastic(r.get("nfc"));
        if (plastic == null) {
            plastic = plastic(r.get("barcode"));
        }
        if (plastic == null) {
            return reply(404, "Plastic card not registered", null);
        }
        if (!str(plastic, "uid").isEmpty() || find(plastics, "uid", r.get("cuid")) != null) {
            return reply(400, "Plastic card already bound", null);
        }
        plastic.put("uid", r.get("cuid"));
        return reply(200, "Plastic card bound", null);
    }

    private Object unbindPlastic(MerchantServer.Request r) {
        for (Map<String, Object> plastic : where(plastics, p -> str(p, "uid").equals(r.get("cuid")))) {
            if (r.get("barcode").equals(str(plastic, "pcard_no")) || r.get("barcode").equals(str(plastic, "barcode"))) {
                plastic.put("uid", "");
                return reply(200, "Plastic card unbound", null);
            }
        }
        return reply(404, "No such plastic card on this member", null);
    }

    private Object searchCustomers(Map<String, Object> card, MerchantServer.Request r) {
        String keyword = r.get("keyword").toLowerCase();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> member : where(members, m -> str(m, "card_id").equals(str(card, "card_id")))) {
            boolean isApp = !str(member, "uid").isEmpty();
            Map<String, Object> person = isApp ? find(customers, "uid", str(member, "uid"))
                    : find(plastics, "pcard_id", str(member, "pcard_id"));
            Map<String, Object> plastic = isApp ? find(plastics, "uid", str(member, "uid")) : person;
            Map<String, Object> row = obj("pcard_id", isApp ? "" : person.get("pcard_id"),
                    "pcard_no", plastic == null ? "" : plastic.get("pcard_no"), "uid", isApp ? person.get("uid") : "",
                    "card_type", isApp ? "A" : "P", "name", isApp ? person.get("name") : person.get("pcard_no"),
                    "mail", str(person, "mail"), "fname", person.get("fname"), "lname", person.get("lname"),
                    "tel", str(person, "tel"), "remark", str(member, "remark"));
            for (Object value : row.values()) {
                if (String.valueOf(value).toLowerCase().contains(keyword)) {
                    found.add(row);
                    break;
                }
            }
        }
        return reply(200, "Success", page(found, r.get("offset"), r.get("limit")));
    }

    // Points

    private Object addPoint(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> member = member(card, r);
        if (member == null) {
            return reply(404, "Not a member of this card", null);
        }
        double amount = r.get("point").isEmpty() ? 0 : Double.parseDouble(r.get("point"));
        Map<String, Object> product = null;
        if (!r.get("formula_id").isEmpty()) {
            // A formula product turns the money spent into points: one point per "amount" of currency
            product = find(products(card, "add"), "formula_id", r.get("formula_id"));
            if (product == null) {
                return reply(404, "No such point product", null);
            }
            amount = Math.floor(amount / num(product, "amount"));
        } else if (!r.get("pp_id").isEmpty() && !r.get("pp_id").equals("0")) {
            product = find(products(card, "add"), "id", r.get("pp_id"));
            if (product == null) {
                return reply(404, "No such point product", null);
            }
            if (!str(product, "editable").equals("1")) {
                amount = num(product, "amount");
            }
        }
        long points = (long) Math.floor(amount);
        if (points <= 0) {
            return reply(400, "The points must be more than 0", null);
        }
        String remark = r.get("remark").isEmpty() && product != null ? str(product, "name") : r.get("remark");
        long tid = point(account, card, member, points, remark, "P");
        return reply(200, "Points added", obj("tid", String.valueOf(tid),
                "point", obj("now", member.get("point"), "new", points, "remark", remark)));
    }

    private Object usePoint(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> member = member(card, r);
        if (member == null) {
            return reply(404, "Not a member of this card", null);
        }
        long points = r.get("point").isEmpty() ? 0 : Long.parseLong(r.get("point"));
        Map<String, Object> product = null;
        if (!r.get("pp_id").isEmpty() && !r.get("pp_id").equals("0")) {
            product = find(products(card, "use"), "id", r.get("pp_id"));
            if (product == null) {
                return reply(404, "No such point product", null);
            }
            if (!str(product, "editable").equals("1")) {
                points = num(product, "amount");
            }
        }
        if (points <= 0) {
            return reply(400, "The points must be more than 0", null);
        }
        if (num(member, "point") < points) {
            return reply(400, "Not enough points: " + num(member, "point"), null);
        }
        String remark = r.get("remark").isEmpty() && product != null ? str(product, "name") : r.get("remark");
        long tid = point(account, card, member, -points, remark, "PP");
        uses.add(obj("tid", tid, "card_id", card.get("card_id"), "member", member, "point", points,
                "remark", remark, "cancelled", false));
        return reply(200, "Points used", obj("tid", tid, "point", points, "status", 200L,
                "remark", remark, "cust_point", obj("now", member.get("point"), "new", -points, "remark", remark)));
    }

    private Object cancelUsePoint(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> member = member(card, r);
        for (Map<String, Object> use : uses) {
            if (String.valueOf(use.get("tid")).equals(r.get("tid")) && use.get("member") == member
                    && str(use, "card_id").equals(str(card, "card_id")) && !Boolean.TRUE.equals(use.get("cancelled"))) {
                use.put("cancelled", true);
                point(account, card, member, num(use, "point"), "Cancelled: " + str(use, "remark"), "PP");
                return reply(200, "Use cancelled", obj("tid", use.get("tid")));
            }
        }
        return reply(404, "No such use to cancel", null);
    }

    // Changes a member's balance and records it in their history and the activity log
    private long point(Map<String, Object> account, Map<String, Object> card, Map<String, Object> member,
                       long points, String remark, String type) {
        long balance = num(member, "point") + points;
        member.put("point", balance);
        list(member.get("history")).add(0, obj("name", remark, "at", String.valueOf(now()),
                "amount", String.valueOf(points), "balance", String.valueOf(balance)));
        return log(account, card, type, (points > 0 ? "+" : "") + points + " points, " + name(member)
                + (remark.isEmpty() ? "" : ": " + remark));
    }

    private List<Map<String, Object>> products(Map<String, Object> card, String kind) {
        return list(map(card, "point_product").get(kind));
    }

    private Object pointTicket(Map<String, Object> card, MerchantServer.Request r) {
        long amount = r.get("amount").matches("\\d+") ? Long.parseLong(r.get("amount")) : 0;
        if (amount <= 0) {
            return reply(400, "The points must be more than 0", obj("serial", ""));
        }
        String ticket = String.format("%s%08d", str(card, "card_id"), ++serial);
        tickets.add(obj("serial", ticket, "card_id", card.get("card_id"), "amount", amount, "remark", r.get("remark")));
        return reply(200, "Ticket created", obj("serial", ticket));
    }

    // Credits (stored value)

    private Object credits(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r, int sign) {
        Map<String, Object> member = member(card, r);
        if (member == null) {
            return reply(404, "Not a member of this card", null);
        }
        Map<String, Object> type = find(list(card.get("credits")), "cdid", r.get("cdid"));
        double amount = r.get("amount").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(r.get("amount")) : 0;
        if (type == null || amount <= 0) {
            return reply(400, type == null ? "No such credit" : "The amount must be more than 0", null);
        }
        Map<String, Object> balances = map(member, "credits");
        double current = balances.containsKey(r.get("cdid")) ? Double.parseDouble(str(balances, r.get("cdid"))) : 0;
        if (sign < 0 && current < amount) {
            return reply(400, "Not enough " + str(type, "credit_name") + ": " + number(current), null);
        }
        current += sign * amount;
        balances.put(r.get("cdid"), current);
        long cduid = log(account, card, sign > 0 ? "D" : "PD", (sign > 0 ? "+" : "-") + number(amount) + " "
                + str(type, "credit_unit") + " " + str(type, "credit_name") + ", " + name(member));
        return reply(200, sign > 0 ? "Credit added" : "Credit used", obj("credits",
                obj("current", number(current), "remark", r.get("remark"), "new", sign > 0 ? (Object) number(amount)
                        : (Object) amount, "cduid", String.valueOf(cduid))));
    }

    private Object creditCode(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> type = find(list(card.get("credits")), "cdid", r.get("cdid"));
        if (type == null || !r.get("amount").matches("\\d+(\\.\\d+)?") || Double.parseDouble(r.get("amount")) <= 0) {
            return reply(400, "Choose a credit and an amount more than 0", "");
        }
        String code = "CR:" + str(card, "card_id") + ":" + r.get("cdid") + ":" + (++serial);
        creditCodes.add(obj("code", code, "amount", r.get("amount"), "remark", r.get("remark")));
        return reply(200, "Credit code created", code);
    }

    // Coupons held by customers

    private boolean valid(Map<String, Object> coupon) {
        return usage(coupon).equals("N") || usage(coupon).equals("L");
    }

    // N usable, L live (in its live period: used as soon as it is shown), U used, E expired
    private String usage(Map<String, Object> coupon) {
        String usage = str(coupon, "usage_status");
        return !usage.equals("U") && num(coupon, "expired") < now() ? "E" : usage;
    }

    private Map<String, Object> heldCoupon(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> member = member(card, r);
        for (Map<String, Object> coupon : held) {
            if (member != null && str(coupon, "uid").equals(str(member, "uid"))
                    && str(coupon, "card_id").equals(str(card, "card_id"))
                    && str(coupon, "feed_id").equals(r.get("feed_id")) && str(coupon, "coupon_id").equals(r.get("coupon_id"))) {
                return coupon;
            }
        }
        return null;
    }

    private Object customerCoupon(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> coupon = heldCoupon(card, r);
        if (coupon == null) {
            return reply(404, "This customer has no such coupon", null);
        }
        Map<String, Object> info = find(catalogue, "coupon_id", str(coupon, "coupon_id"));
        return reply(200, "Success", obj("feed_id", str(coupon, "feed_id"), "coupon_id", str(coupon, "coupon_id"),
                "expired_date", str(coupon, "expired"), "status", "A", "usage_status", usage(coupon),
                "coupon_type", str(info, "coupon_type"), "coupon_detail", str(info, "detail"),
                "end_time", str(coupon, "end_time")));
    }

    private Object useCoupon(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> coupon = heldCoupon(card, r);
        if (coupon == null) {
            return reply(404, "This customer has no such coupon", null);
        }
        return use(account, card, coupon, r.get("remark"));
    }

    private Object use(Map<String, Object> account, Map<String, Object> card, Map<String, Object> coupon, String remark) {
        if (!valid(coupon)) {
            return reply(400, usage(coupon).equals("U") ? "This coupon has been used" : "This coupon has expired", null);
        }
        coupon.put("usage_status", "U");
        coupon.put("use_date", String.valueOf(now()));
        coupon.put("remark", remark);
        Map<String, Object> info = find(catalogue, "coupon_id", str(coupon, "coupon_id"));
        log(account, card, "C", "Coupon used: " + str(info, "detail") + ", "
                + str(find(customers, "uid", str(coupon, "uid")), "name"));
        return reply(200, "Coupon used", obj("feed_id", str(coupon, "feed_id"), "time", String.valueOf(now())));
    }

    private Object forceUseCoupon(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        for (Map<String, Object> coupon : held) {
            if (str(coupon, "uid").equals(r.get("cuid")) && str(coupon, "card_id").equals(str(card, "card_id"))
                    && str(coupon, "coupon_id").equals(r.get("coupon_id")) && valid(coupon)) {
                return use(account, card, coupon, "");
            }
        }
        return reply(404, "This customer has no usable coupon of this kind", null);
    }

    private Object customerCoupons(Map<String, Object> card, MerchantServer.Request r) {
        boolean isValid = !r.get("filter").equals("I");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> coupon : held) {
            if (!str(coupon, "uid").equals(r.get("cuid")) || !str(coupon, "card_id").equals(str(card, "card_id"))
                    || valid(coupon) != isValid) {
                continue;
            }
            Map<String, Object> info = find(catalogue, "coupon_id", str(coupon, "coupon_id"));
            Map<String, Object> row = obj("coupon_id", str(coupon, "coupon_id"), "detail", str(info, "detail"),
                    "created", str(coupon, "received"), "updated", str(coupon, "received"), "received",
                    str(coupon, "received"), "expired", str(coupon, "expired"), "status", usage(coupon),
                    "limit_no", str(info, "limit_no"), "begin_date", str(info, "begin_date"), "duration",
                    str(info, "duration"), "duration_type", str(info, "duration_type"), "pass_code", "",
                    "use_date", str(coupon, "use_date"),
                    "available_count", String.valueOf(where(held, c -> str(c, "uid").equals(r.get("cuid"))
                            && str(c, "coupon_id").equals(str(coupon, "coupon_id")) && valid(c)).size()),
                    "total_count", str(info, "total_count"),
                    "image", "images/coupon/" + str(card, "card_id") + "/" + str(coupon, "coupon_id") + ".png",
                    "limited", str(info, "limited"), "live_begin", str(coupon, "live_begin"));
            if (info.get("usable_day") != null) {
                row.put("usable_day", info.get("usable_day"));
            }
            rows.add(row);
        }
        return reply(200, "Success", page(rows, r.get("offset"), r.get("limit")));
    }

    // Feed

    private Object feed(Map<String, Object> card) {
        List<Map<String, Object>> posts = where(feeds, f -> str(f, "card_id").equals(str(card, "card_id")));
        Collections.reverse(posts);
        posts.sort(Comparator.comparingLong((Map<String, Object> f) -> num(f, "post_date")).reversed());
        return reply(200, "Success", posts);
    }

    private Object postFeed(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        if (!((List<?>) account.get("permissions")).contains("M_POST")) {
            return reply(403, "No permission to post", null);
        }
        if (r.get("detail").isEmpty()) {
            return reply(400, "Write a message", null);
        }
        String pid = String.valueOf(++serial);
        byte[] image = r.files.get("image");
        if (image != null) {
            uploads.put("feed/" + pid + ".png", image);
        }
        String time = String.valueOf(now());
        feeds.add(obj("pid", pid, "card_id", card.get("card_id"), "detail", r.get("detail"), "img_count",
                image == null ? "0" : "1", "post_date", time, "expire_date", String.valueOf(now() + 30 * 86400L),
                "status", "A", "create_by", account.get("name"), "create_date", time));
        return reply(200, "Posted", obj("pid", pid));
    }

    // Activity log

    private long log(Map<String, Object> account, Map<String, Object> card, String type, String detail) {
        long id = ++serial;
        activities.add(obj("transaction_id", "t" + id, "card_id", card.get("card_id"), "type", type, "detail", detail,
                "created", now(), "read_date", null, "store_id", account.get("name"), "status", "done",
                "actions", new ArrayList<>()));
        return id;
    }

    private Object activities(Map<String, Object> card, MerchantServer.Request r) {
        long from = r.get("from").isEmpty() ? 0 : Long.parseLong(r.get("from"));
        long to = r.get("to").isEmpty() ? Long.MAX_VALUE : Long.parseLong(r.get("to"));
        String filter = r.get("filter");
        List<Map<String, Object>> rows = where(activities, a -> str(a, "card_id").equals(str(card, "card_id"))
                && num(a, "created") >= from && num(a, "created") <= to
                && (filter.isEmpty() || str(a, "type").equals(filter) || str(a, "type").equals("P" + filter)));
        Collections.reverse(rows);
        rows.sort(Comparator.comparingLong((Map<String, Object> a) -> num(a, "created")).reversed());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> row : page(rows, "0", "10")) {
            Map<String, Object> entry = new LinkedHashMap<>(row);
            entry.remove("status");
            entry.remove("actions");
            data.add(entry);
        }
        return reply(200, "Success", data);
    }

    // Reads one entry (marking it read) or takes one of the actions it offers: an order is accepted
    // then completed, or rejected
    private Object activityDetail(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r,
                                  String action) {
        Map<String, Object> entry = find(activities, "transaction_id", r.get("transaction_id"));
        if (entry == null || !str(entry, "card_id").equals(str(card, "card_id"))) {
            return reply(404, "No such transaction", null);
        }
        if (entry.get("read_date") == null) {
            entry.put("read_date", now());
        }
        if (action != null) {
            if (!list(entry.get("actions")).contains(action)) {
                return reply(400, "Cannot " + action + " now", entry);
            }
            entry.put("status", action + (action.endsWith("e") ? "d" : "ed"));
            entry.put("actions", action.equals("accept") ? new ArrayList<>(List.of("complete")) : new ArrayList<>());
            entry.put("store_id", account.get("name"));
        }
        return reply(200, "Success", entry);
    }

    // Helpdesk

    private List<Map<String, Object>> messagesOf(Map<String, Object> board) {
        return list(board.get("messages"));
    }

    private Map<String, Object> boardView(Map<String, Object> board) {
        List<Map<String, Object>> messages = messagesOf(board);
        Map<String, Object> recent = messages.stream().max(Comparator.comparingLong(m -> num(m, "timestamp")))
                .orElse(new HashMap<>());
        long unread = where(messages, m -> str(m, "user_type").equals("C") && !Boolean.TRUE.equals(m.get("read"))).size();
        return obj("board_id", board.get("board_id"), "card_id", board.get("card_id"), "status", board.get("status"),
                "merchant_uid", str(board, "merchant_uid"), "created", str(board, "created"),
                "updated", str(recent, "timestamp"), "priority", str(board, "priority"),
                "recent_msg", str(recent, "msg"), "recent_image", str(recent, "image"),
                "recent_msg_uid", str(recent, "uid"), "recent_msg_status", "A",
                "recent_msg_username", str(recent, "username"), "recent_msg_timestamp", num(recent, "timestamp"),
                "read_msg_status", unread > 0 ? "N" : "Y", "num_unread", unread,
                "customer_uid", board.get("customer_uid"), "customer_username", board.get("customer_username"),
                "recent_user_type", str(recent, "user_type"));
    }

    private Object boards(Map<String, Object> card, MerchantServer.Request r) {
        String search = r.get("search").toLowerCase();
        List<Map<String, Object>> views = new ArrayList<>();
        for (Map<String, Object> board : boards) {
            if (str(board, "card_id").equals(str(card, "card_id"))
                    && (r.get("board_status").isEmpty() || r.get("board_status").equals(str(board, "status")))
                    && (str(board, "customer_username").toLowerCase().contains(search)
                    || !where(messagesOf(board), m -> str(m, "msg").toLowerCase().contains(search)).isEmpty())) {
                views.add(boardView(board));
            }
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparingLong(b -> num(b, "recent_msg_timestamp"));
        views.sort(r.get("orderby").equals("unread")
                ? Comparator.comparingLong((Map<String, Object> b) -> num(b, "num_unread")).thenComparing(byTime).reversed()
                : byTime.reversed());
        int offset = r.get("page_handle").matches("\\d+") ? Integer.parseInt(r.get("page_handle")) : 0;
        int limit = r.get("limit").matches("\\d+") ? Integer.parseInt(r.get("limit")) : 10;
        Map<String, Object> reply = helpdesk("Success", page(views, String.valueOf(offset), String.valueOf(limit)));
        reply.put("has_more", offset + limit < views.size());
        reply.put("next_page", String.valueOf(offset + limit));
        reply.put("num_board", (long) views.size());
        return reply;
    }

    private Map<String, Object> board(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> board = find(boards, "board_id", r.get("board_id"));
        return board != null && str(board, "card_id").equals(str(card, "card_id")) ? board : null;
    }

    private Object messages(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> board = board(card, r);
        if (board == null) {
            return helpdesk("No such case", new ArrayList<>());
        }
        long from = r.get("from").isEmpty() ? 0 : Long.parseLong(r.get("from"));
        long to = r.get("to").isEmpty() || r.get("to").equals("0") ? Long.MAX_VALUE : Long.parseLong(r.get("to"));
        List<Map<String, Object>> found = where(messagesOf(board), m -> num(m, "timestamp") >= from && num(m, "timestamp") <= to);
        Collections.reverse(found);
        found.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m, "timestamp")).reversed());
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> message : page(found, "0", "10")) {
            if (str(message, "user_type").equals("C")) {
                message.put("read", true);
            }
            String image = str(message, "image");
            result.add(obj("board_id", board.get("board_id"), "user_type", message.get("user_type"),
                    "msg", str(message, "msg"), "staffnote", str(message, "staffnote"),
                    "image", image.isEmpty() ? "" : r.base + "images/helpdesk/" + image + "?time=" + str(message, "timestamp"),
                    "timestamp", str(message, "timestamp"), "uid", str(message, "uid"), "username", str(message, "username")));
        }
        return helpdesk("Success", result);
    }

    private Object boardStatus(Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> board = board(card, r);
        if (board == null || !r.get("status").matches("[NC]")) {
            return reply(404, board == null ? "No such case" : "Unknown status", null);
        }
        board.put("status", r.get("status"));
        return reply(200, r.get("status").equals("N") ? "Case opened" : "Case closed", null);
    }

    private Object postMessage(Map<String, Object> account, Map<String, Object> card, MerchantServer.Request r) {
        Map<String, Object> board = board(card, r);
        if (board == null) {
            return helpdesk("No such case", "Fail");
        }
        byte[] image = r.files.get("image");
        if (r.get("msg").isEmpty() && image == null) {
            return helpdesk("Write a message", "Fail");
        }
        String name = "";
        if (image != null) {
            name = "h" + (++serial);
            uploads.put("helpdesk/" + name, image);
        }
        long time = now();
        messagesOf(board).add(obj("user_type", r.get("user_type").isEmpty() ? "M" : r.get("user_type"),
                "uid", account.get("mid"), "username", account.get("name"), "msg", r.get("msg"),
                "staffnote", r.get("staffnote"), "image", name, "timestamp", time));
        return helpdesk("Success", "Success");
    }

    private static Map<String, Object> helpdesk(String msg, Object result) {
        return obj("result", result, "request_timestamp", now(), "msg", msg);
    }

    // Helpers

    static Map<String, Object> reply(int code, String msg, Object data) {
        return obj("code", (long) code, "msg", msg, "data", data);
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private List<Map<String, Object>> list(String key) {
        return list(seed.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> owner, String key) {
        return (Map<String, Object>) owner.get(key);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        for (Map<String, Object> row : rows) {
            if (value != null && !value.isEmpty() && value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> rows, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (test.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    private static <T> List<T> page(List<T> rows, String offset, String limit) {
        int start = offset.matches("\\d+") ? Math.min(Integer.parseInt(offset), rows.size()) : 0;
        int count = limit.matches("\\d+") ? Integer.parseInt(limit) : rows.size();
        return new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + count)));
    }

    private static String str(Map<String, Object> row, String key) {
        Object value = row == null ? null : row.get(key);
        return value == null ? "" : value instanceof Double ? number((Double) value) : String.valueOf(value);
    }

    private static long num(Map<String, Object> row, String key) {
        String value = str(row, key);
        return value.isEmpty() ? 0 : (long) Double.parseDouble(value);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private String name(Map<String, Object> member) {
        Map<String, Object> person = str(member, "uid").isEmpty() ? find(plastics, "pcard_id", str(member, "pcard_id"))
                : find(customers, "uid", str(member, "uid"));
        String name = (str(person, "fname") + " " + str(person, "lname")).trim();
        return name.isEmpty() ? str(person, "pcard_no") : name;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
