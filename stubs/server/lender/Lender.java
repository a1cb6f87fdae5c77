/*
 * call() routes each request by endpoint name: a first switch serves the calls that need no
 * session, and every other call needs the sid to map to an account, else E00010001. Handlers check
 * input against the lists in the config file (areas, banks, fees, exchange offers), change the
 * in-memory maps and wrap the result with ok or fail into a Reply. A six-digit SMS code, keyed by
 * phone and type, is good for ten minutes and is removed once used, which fixes the order of
 * sign-up, binding, resets and apply. Time comes only from LenderServer.now(), so moving that
 * clock ages codes, tokens, tickets, pending orders and overdue fees.
 */
package lender;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The lender's rules and state: accounts and sessions, SMS codes, one-time tokens, profile parts,
 * bank cards, borrows, points and tickets, messages, event logs, feedback. All state lives in
 * memory and changes only through requests. Calls arrive one at a time (LenderServer holds a lock).
 *
 * Error codes: E00010001 not logged in (unknown sid), E00000003 unreadable reqData, E00060002 wrong
 * or stale SMS code, E03010001 phone not registered, E03010002 phone already registered,
 * E03010003 wrong phone or password, E03010004 wrong old password (data.remainTimes; at 0 all
 * sessions end), E03010005 ID tail does not match the realname, E03010006 token invalid,
 * E03010007 inviter unknown, E03010008 locked while a borrow is open, E03010009 invalid input (msg
 * says which), E03010010 card not the user's, E03010013 job or contacts missing, E03010028
 * identity missing, E03010029 photos missing, E03030103 ID card expired (photos to renew),
 * E03010015 card already bound, E00060003 card number invalid, E03010073 openId bound to another
 * phone, E03010074 openId not bound, E03010075 phone already bound on that channel, E03010076
 * bound and logged in but the account needs a password, E03020001 amount/period not offered,
 * E03020002 over the available credit, E03020004 borrow not under review, E03050001 Zhima not
 * authorised, E04010001 signed today, E04010002 too few points, E04010003 no usable ticket,
 * E05010001 feedback invalid; repayments: E00000000 repaid, E00070000 a LianLian payment is in
 * flight, E00000001 refused (msg says why).
 *
 * Borrow status: 1 under review, 2 refused, 5 lent (canRepay 0 while a LianLian order is open),
 * 7 repaid. The review (loan/fastApprove) lends to applicants aged 18 to 60 by their ID number
 * and refuses the others.
 */
final class Lender {

    /** What a call answers: the HTTP code (200 except for refused uploads) and the envelope. */
    static final class Reply {
        final int http;
        final JsonObject body;

        Reply(int http, JsonObject body) {
            this.http = http;
            this.body = body;
        }
    }

    static final class Photo {
        String id;
        byte[] bytes;
    }

    static final class Ticket {
        long id;
        String name;
        int cost;
        int value;
        long addTime;
        String usedBy; // nid of the borrow it was used on
    }

    static final class Borrow {
        String nid;
        int status; // 1 under review, 2 refused, 5 lent, 7 repaid
        long addTime, loanTime, settleTime;
        int amount, interestId, productId, days;
        double fee;
        String period, cardNo, bankName;
        // settled figures
        double paid, overdueFee, ticketValue;
        int overdueDays;
        String repayChannel;
        // LianLian order in flight and the last attempt's outcome
        String pendingOrder;
        long pendingSince;
        boolean lastPayFailed;
        final List<JsonObject> progress = new ArrayList<JsonObject>();
    }

    static final class Account {
        String userId, phone, salt, pwHash, inviteCode, invitedBy;
        long addTime, lastLoginTime, prevLoginTime;
        String lastIp, prevIp, lastChannel, prevChannel, lastVersion, prevVersion;
        final Map<String, String> bindings = new HashMap<String, String>(); // channel -> openId
        int marryStatus, eduDegree;
        String eduSchool, qq;
        JsonObject realname, householdAddress, address, job;
        JsonArray contacts;
        final Map<String, Photo> photos = new HashMap<String, Photo>(); // face, idcard1, idcard2
        String idBegin, idEnd;
        final List<JsonObject> cards = new ArrayList<JsonObject>();
        final List<Borrow> borrows = new ArrayList<Borrow>();
        int points, wrongOldPassword, signStreak, totalSign;
        LocalDate lastSign;
        final List<JsonObject> pointLogs = new ArrayList<JsonObject>();
        final List<Ticket> tickets = new ArrayList<Ticket>();
        final List<JsonObject> messages = new ArrayList<JsonObject>();
        boolean zhima;
        String zhimaOpenId;

        Borrow last() {
            return borrows.isEmpty() ? null : borrows.get(borrows.size() - 1);
        }

        boolean hasOpenBorrow() {
            Borrow b = last();
            return b != null && (b.status == 1 || b.status == 5);
        }
    }

    private static final class Code {
        final String code;
        final long time;

        Code(String code, long time) {
            this.code = code;
            this.time = time;
        }
    }

    private static final class Token {
        final String userId, purpose;
        final long expires;

        Token(String userId, String purpose, long expires) {
            this.userId = userId;
            this.purpose = purpose;
            this.expires = expires;
        }
    }

    private static final class Order {
        String no, userId, nid, cardNo;
        long ticketId, time;
        double money;
    }

    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    private static final List<String> CODE_TYPES = Arrays.asList(
            "registerCode", "forgetPasswordCode", "fluxCode", "changePhoneCode", "applyCode");
    private static final List<String> CHANNELS = Arrays.asList("WECHAT", "WEIBO", "QQ");
    private static final String PWD = "^[-_\\.@\\w]{6,20}$";
    private static final String NOTIFY_URL = "https://api.lender.example/userproduct/api/3.0.0/loan/lianlianNotify";
    private static final String OID_PARTNER = "201608010000001", PARTNER_KEY = "qbk-stub-partner-key";

    private final SecureRandom random = new SecureRandom();
    private final JsonObject config;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by userId
    private final Map<String, Account> byPhone = new HashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>(); // sid -> userId
    private final Map<String, Code> codes = new HashMap<String, Code>(); // phone|type
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final List<JsonObject> activations = new ArrayList<JsonObject>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final List<JsonObject> feedbacks = new ArrayList<JsonObject>();
    private long nextUser = 100001, nextBorrow = 1, nextTicket = 1, nextOrder = 1;

    Lender(File configFile) throws Exception {
        Reader in = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8);
        try {
            config = JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    String config(String section, String key) {
        return s(config.getAsJsonObject(section), key);
    }

    /** upgradeInfo names the update file LenderServer serves; the client checks its size and MD5. */
    void describeUpdate(byte[] file) throws Exception {
        JsonObject upgrade = config.getAsJsonObject("upgradeInfo");
        upgrade.addProperty("md5", hex(MessageDigest.getInstance("MD5").digest(file)));
        upgrade.addProperty("size", file.length);
    }

    // ------------------------------------------------------------------ dispatch

    Reply call(String endpoint, JsonObject q, Map<String, byte[]> files, String ip) {
        Account me = account(q);
        switch (endpoint) {
            case "user/activate": return activate(q);
            case "eventLog/addLogV2": return eventLog(q);
            case "config/getConfig": return getConfig(q);
            case "banner/getBanner": return getBanner(q);
            case "user/sendAuthCode": return sendAuthCode(q, me);
            case "user/register": return register(q, ip);
            case "user/login": return login(q, ip);
            case "user/thirdAuthLogin": return thirdAuthLogin(q, ip);
            case "user/bindThirdAuth": return bindThirdAuth(q, ip);
            case "user/checkResetPasswordInfo": return checkResetPasswordInfo(q);
            case "user/resetPasswordV2": return resetPassword(q);
            case "feedback/submit": return feedback(q, me);
            default:
                break;
        }
        if (me == null) {
            return reply(fail("E00010001", "登录已失效，请重新登录"));
        }
        switch (endpoint) {
            case "user/logout": sessions.remove(s(q, "sid")); return reply(ok(null, "已退出登录"));
            case "user/resetThirdAuthPassword": return resetThirdAuthPassword(me, q);
            case "user/checkOldPassword": return checkOldPassword(me, q);
            case "user/modifyPasswordV2": return modifyPassword(me, q);
            case "user/modifyUsernameCheck": return modifyUsername(me, q);
            case "user/getInfoV3": return reply(ok(info(me, q), "成功"));
            case "user/saveIdentityAllV2": return saveIdentity(me, q);
            case "job/saveJob": return saveJob(me, q);
            case "user/saveContact": return saveContact(me, q);
            case "user/getPersonalPhotoPathV2": return photoPaths(me, q);
            case "user/getUserPhotosV2": return photos(me, q);
            case "user/uploadPersonalPhoto": return upload(me, q, files);
            case "zhima/isZhimaAuth": return isZhimaAuth(me);
            case "loan/canApplyV3": return canApply(me);
            case "loan/applyV2": return apply(me, q);
            case "loan/fastApprove": return fastApprove(me, q);
            case "loan/getLastBorrowProgressV2": return progress(me);
            case "loan/getAll": return history(me);
            case "loan/lycheeRepayV2": return lycheeRepay(me, q);
            case "loan/onekeyRepayV2": return onekeyRepay(me, q);
            case "loan/lianlianSdkPayV2": return lianlianPay(me, q);
            case "loan/lianlianSdkPayNotify": return lianlianFailed(me, q);
            case "bank/getCardList": return reply(ok(cardsJson(me), "成功"));
            case "bank/bindCard": return bindCard(me, q);
            case "bank/disableBankCard": return disableCard(me, q);
            case "point/userPointStatus": return pointStatus(me);
            case "point/sign": return sign(me);
            case "point/pointList": return pointList(me);
            case "point/getAvailableExchangePoint": return availableTicket(me, q);
            case "point/exchangeList": return exchangeList(me);
            case "point/exchange": return exchange(me, q);
            case "point/exchangeRecord": return exchangeRecord(me);
            case "message/fetchMessage": return fetchMessages(me);
            default:
                return new Reply(404, fail("E00000404", "接口不存在"));
        }
    }

    // ------------------------------------------------------------------ device, logs, config

    private Reply activate(JsonObject q) {
        JsonObject a = new JsonObject();
        a.addProperty("deviceId", s(q, "deviceId"));
        a.addProperty("imei", s(q, "imei"));
        a.addProperty("marketChannel", s(q, "marketChannel"));
        a.addProperty("time", now());
        activations.add(a);
        return reply(ok(null, "激活成功"));
    }

    private Reply eventLog(JsonObject q) {
        JsonObject e = q.deepCopy();
        e.addProperty("time", now());
        events.add(e);
        LenderServer.log("EVENT " + s(q, "opType") + " " + or(s(q, "opPage"), "-") + " " + or(s(q, "opName"), "-"));
        return reply(ok(null, "成功"));
    }

    private static final String[][] SECTIONS = {
            {"bankList", "bankListVersion"}, {"jobPosition", "jobPositionVersion"},
            {"jobIncomeRank", "jobIncomeRankVersion"}, {"area", "areaVersion"},
            {"marryStatus", "marryStatusVersion"}, {"eduDegree", "eduDegreeVersion"},
            {"contactRelationship", "contactRelationshipVersion"},
            {"creditCardAmount", "creditCardAmountVersion"}, {"productFee", "productFeeVersion"},
            {"banner", "bannerVersion"}, {"dataFeedbackType", "feedbackTypeVersion"}};

    private Reply getConfig(JsonObject q) {
        JsonObject data = new JsonObject();
        for (String[] sec : SECTIONS) {
            JsonObject section = config.getAsJsonObject(sec[0]);
            long version = section.get("version").getAsLong();
            long held = l(q, sec[1], l(q, sec[0] + "Version", 0));
            JsonObject out;
            if (held == version) { // the client keeps its copy
                out = new JsonObject();
                out.addProperty("status", 304);
                out.addProperty("version", version);
            } else {
                out = section.deepCopy();
                out.addProperty("status", 200);
            }
            data.add(sec[0], out);
        }
        if (l(q, "withUpgradeInfo", 0) == 1) {
            data.add("upgradeInfo", config.get("upgradeInfo").deepCopy());
        }
        if (l(q, "withVenderInfo", 0) == 1) {
            data.add("venderInfo", config.get("venderInfo").deepCopy());
        }
        return reply(ok(data, "成功"));
    }

    private Reply getBanner(JsonObject q) {
        JsonObject banner = config.getAsJsonObject("banner");
        String location = s(q, "location");
        JsonArray items = new JsonArray();
        for (JsonElement e : banner.getAsJsonArray("data")) {
            if (location == null || location.equals(s(e.getAsJsonObject(), "location"))) {
                items.add(e.deepCopy());
            }
        }
        JsonObject body = ok(items, "成功");
        body.addProperty("version", banner.get("version").getAsLong());
        return reply(body);
    }

    // ------------------------------------------------------------------ codes, accounts, sessions

    private Reply sendAuthCode(JsonObject q, Account me) {
        String type = s(q, "type");
        String sendType = or(s(q, "sendType"), "sms");
        String phone = s(q, "phone");
        if (!CODE_TYPES.contains(type) || !("sms".equals(sendType) || "voice".equals(sendType))) {
            return reply(fail("E03010009", "验证码类型不正确"));
        }
        if (type.equals("applyCode") || type.equals("changePhoneCode")) {
            if (me == null) {
                return reply(fail("E00010001", "登录已失效，请重新登录"));
            }
            if (type.equals("applyCode")) {
                phone = me.phone; // the borrow is confirmed from the account's own phone
            }
        }
        if (!isPhone(phone)) {
            return reply(fail("E03010009", "请输入正确的手机号"));
        }
        Account owner = byPhone.get(phone);
        if (owner != null && (type.equals("registerCode") || type.equals("changePhoneCode"))) {
            return reply(fail("E03010002", "该手机号已注册"));
        }
        if (owner == null && type.equals("forgetPasswordCode")) {
            return reply(fail("E03010001", "该手机号尚未注册"));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone + "|" + type, new Code(code, now()));
        LenderServer.log("SMS " + phone + " " + type + " " + code);
        return reply(ok(null, sendType.equals("voice") ? "语音验证码已发送，请注意接听来电" : "验证码已发送"));
    }

    private boolean codeOk(String phone, String type, String code) {
        Code c = codes.get(phone + "|" + type);
        return c != null && code != null && c.code.equals(code.trim()) && now() - c.time < 10 * MINUTE;
    }

    private void useCode(String phone, String type) {
        codes.remove(phone + "|" + type);
    }

    private Account account(JsonObject q) {
        String userId = sessions.get(s(q, "sid"));
        return userId == null ? null : accounts.get(userId);
    }

    private Account create(String phone, String password, String invitedBy) {
        Account a = new Account();
        a.userId = String.valueOf(nextUser++);
        a.phone = phone;
        a.inviteCode = phone; // the invite link and the sign-up form both carry the inviter's phone
        a.invitedBy = invitedBy;
        a.addTime = now();
        if (password != null) {
            setPassword(a, password);
        }
        accounts.put(a.userId, a);
        byPhone.put(phone, a);
        addPoints(a, 100, "注册赠送积分");
        message(a, "欢迎加入示例借", "注册成功！完善资料即可申请借款，签到还能赚积分。");
        return a;
    }

    private void setPassword(Account a, String password) {
        a.salt = Long.toHexString(random.nextLong());
        a.pwHash = sha256(a.salt + password);
        a.wrongOldPassword = 0;
    }

    private boolean passwordOk(Account a, String password) {
        return a.pwHash != null && password != null && a.pwHash.equals(sha256(a.salt + password));
    }

    /** Opens a session and answers it the way the login-type callers read it. */
    private JsonObject session(Account a, JsonObject q, String ip) {
        String sid = hex(bytes(16));
        sessions.put(sid, a.userId);
        a.prevLoginTime = a.lastLoginTime;
        a.prevIp = a.lastIp;
        a.prevChannel = a.lastChannel;
        a.prevVersion = a.lastVersion;
        a.lastLoginTime = now();
        a.lastIp = ip;
        a.lastChannel = s(q, "marketChannel");
        a.lastVersion = s(q, "productVersion");
        JsonObject session = new JsonObject();
        session.addProperty("sid", sid);
        session.addProperty("userId", a.userId);
        session.addProperty("username", a.phone);
        JsonObject data = new JsonObject();
        data.add("session", session);
        data.addProperty("userId", a.userId);
        data.addProperty("username", a.phone);
        return data;
    }

    private Reply register(JsonObject q, String ip) {
        String phone = s(q, "username"), password = s(q, "password"), invite = s(q, "inviteCode");
        if (!isPhone(phone)) {
            return reply(fail("E03010009", "请输入正确的手机号"));
        }
        if (password == null || !password.matches(PWD)) {
            return reply(fail("E03010009", "密码为6-20位字母、数字或符号"));
        }
        if (byPhone.containsKey(phone)) {
            return reply(fail("E03010002", "该手机号已注册，请直接登录"));
        }
        if (!codeOk(phone, "registerCode", s(q, "smsCode"))) {
            return reply(fail("E00060002", "验证码不正确"));
        }
        Account inviter = null;
        if (!empty(invite)) {
            for (Account a : accounts.values()) {
                if (invite.equals(a.inviteCode) || invite.equals(a.phone)) {
                    inviter = a;
                }
            }
            if (inviter == null) {
                return reply(fail("E03010007", "邀请人不存在，请核对邀请人手机号"));
            }
        }
        useCode(phone, "registerCode");
        Account a = create(phone, password, inviter == null ? null : inviter.inviteCode);
        if (inviter != null) {
            message(inviter, "邀请成功", "您邀请的好友" + mask(phone) + "已注册。");
        }
        return reply(ok(session(a, q, ip), "注册成功"));
    }

    private Reply login(JsonObject q, String ip) {
        Account a = byPhone.get(s(q, "username"));
        if (a == null || !passwordOk(a, s(q, "password"))) {
            return reply(fail("E03010003", "手机号或密码错误"));
        }
        return reply(ok(session(a, q, ip), "登录成功"));
    }

    private Account boundTo(String channel, String openId) {
        for (Account a : accounts.values()) {
            if (openId != null && openId.equals(a.bindings.get(channel))) {
                return a;
            }
        }
        return null;
    }

    private Reply thirdAuthLogin(JsonObject q, String ip) {
        String channel = s(q, "channel"), openId = s(q, "openId");
        if (!CHANNELS.contains(channel) || empty(openId)) {
            return reply(fail("E03010009", "第三方登录信息不完整"));
        }
        Account a = boundTo(channel, openId);
        if (a == null) {
            return reply(fail("E03010074", "该第三方账号尚未绑定手机号"));
        }
        return reply(ok(session(a, q, ip), "登录成功"));
    }

    private Reply bindThirdAuth(JsonObject q, String ip) {
        String channel = s(q, "channel"), openId = s(q, "openId"), phone = s(q, "username");
        if (!CHANNELS.contains(channel) || empty(openId) || !isPhone(phone)) {
            return reply(fail("E03010009", "绑定信息不完整"));
        }
        if (!codeOk(phone, "fluxCode", s(q, "smsCode"))) {
            return reply(fail("E00060002", "验证码不正确"));
        }
        Account bound = boundTo(channel, openId);
        if (bound != null && !bound.phone.equals(phone)) {
            return reply(fail("E03010073", "该第三方账号已绑定其他手机号"));
        }
        Account a = byPhone.get(phone);
        if (a != null && a.bindings.containsKey(channel) && !openId.equals(a.bindings.get(channel))) {
            return reply(fail("E03010075", "该手机号已被绑定，请勿重复绑定"));
        }
        useCode(phone, "fluxCode");
        if (a == null) {
            a = create(phone, null, null);
        }
        a.bindings.put(channel, openId);
        JsonObject data = session(a, q, ip);
        if (a.pwHash == null) { // logged in, but the new account still needs a password
            JsonObject body = fail("E03010076", "绑定成功，请设置登录密码");
            body.add("data", data);
            return reply(body);
        }
        return reply(ok(data, "绑定成功"));
    }

    private Reply resetThirdAuthPassword(Account me, JsonObject q) {
        String password = s(q, "password");
        if (!me.phone.equals(s(q, "username"))) {
            return reply(fail("E03010009", "手机号与当前账号不一致"));
        }
        if (me.pwHash != null) {
            return reply(fail("E03010009", "该账号已设置密码"));
        }
        if (password == null || !password.matches(PWD)) {
            return reply(fail("E03010009", "密码为6-20位字母、数字或符号"));
        }
        setPassword(me, password);
        return reply(ok(null, "密码设置成功"));
    }

    private boolean tailOk(Account a, String tail) {
        if (a.realname == null) {
            return true; // nothing to compare with before the identity step
        }
        String cardId = s(a.realname, "cardId");
        return tail != null && tail.length() == 4 && cardId.toUpperCase().endsWith(tail.toUpperCase());
    }

    private String token(Account a, String purpose) {
        String t = hex(bytes(16));
        tokens.put(t, new Token(a.userId, purpose, now() + 30 * MINUTE));
        return t;
    }

    private Account useToken(String t, String purpose) {
        Token token = t == null ? null : tokens.get(t);
        if (token == null || !token.purpose.equals(purpose) || token.expires < now()) {
            return null;
        }
        tokens.remove(t);
        return accounts.get(token.userId);
    }

    private JsonObject tokenData(String token) {
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        return d;
    }

    private Reply checkResetPasswordInfo(JsonObject q) {
        String phone = s(q, "username");
        Account a = byPhone.get(phone);
        if (a == null) {
            return reply(fail("E03010001", "该手机号尚未注册"));
        }
        if (!codeOk(phone, "forgetPasswordCode", s(q, "smsCode"))) {
            return reply(fail("E00060002", "验证码不正确"));
        }
        if (!tailOk(a, s(q, "idCardTail"))) {
            return reply(fail("E03010005", "身份证后四位不正确"));
        }
        useCode(phone, "forgetPasswordCode");
        return reply(ok(tokenData(token(a, "reset")), "验证成功"));
    }

    private Reply resetPassword(JsonObject q) {
        String password = s(q, "password");
        if (password == null || !password.matches(PWD)) {
            return reply(fail("E03010009", "密码为6-20位字母、数字或符号"));
        }
        Account a = useToken(s(q, "token"), "reset");
        if (a == null) {
            return reply(fail("E03010006", "验证已过期，请重新验证"));
        }
        setPassword(a, password);
        message(a, "密码已重置", "您的登录密码已重置，如非本人操作请联系客服。");
        return reply(ok(null, "密码设置成功"));
    }

    private Reply checkOldPassword(Account me, JsonObject q) {
        if (passwordOk(me, s(q, "oldPassword"))) {
            me.wrongOldPassword = 0;
            return reply(ok(tokenData(token(me, "modify")), "验证成功"));
        }
        me.wrongOldPassword++;
        int left = Math.max(0, 5 - me.wrongOldPassword);
        JsonObject body = fail("E03010004", left > 0 ? "原密码错误，您还可以输入" + left + "次"
                : "原密码错误次数过多，请重新登录");
        JsonObject d = new JsonObject();
        d.addProperty("remainTimes", left);
        body.add("data", d);
        if (left == 0) { // every session of the account ends
            me.wrongOldPassword = 0;
            sessions.values().removeAll(java.util.Collections.singleton(me.userId));
        }
        return reply(body);
    }

    private Reply modifyPassword(Account me, JsonObject q) {
        String password = s(q, "password");
        if (password == null || !password.matches(PWD)) {
            return reply(fail("E03010009", "密码为6-20位字母、数字或符号"));
        }
        Account a = useToken(s(q, "token"), "modify");
        if (a != me) {
            return reply(fail("E03010006", "验证已过期，请重新验证原密码"));
        }
        setPassword(me, password);
        message(me, "密码已修改", "您的登录密码已修改，如非本人操作请联系客服。");
        return reply(ok(null, "密码修改成功"));
    }

    private Reply modifyUsername(Account me, JsonObject q) {
        String phone = s(q, "username");
        if (!isPhone(phone)) {
            return reply(fail("E03010009", "请输入正确的手机号"));
        }
        if (byPhone.containsKey(phone)) {
            return reply(fail("E03010002", "该手机号已注册"));
        }
        if (!codeOk(phone, "changePhoneCode", s(q, "smsCode"))) {
            return reply(fail("E00060002", "验证码不正确"));
        }
        if (!tailOk(me, s(q, "idCardTail"))) {
            return reply(fail("E03010005", "身份证后四位不正确"));
        }
        useCode(phone, "changePhoneCode");
        byPhone.remove(me.phone);
        me.phone = phone;
        byPhone.put(phone, me);
        message(me, "手机号已更换", "您的登录手机号已更换为" + mask(phone) + "。");
        return reply(ok(tokenData(token(me, "reset")), "手机号修改成功"));
    }

    // ------------------------------------------------------------------ profile

    private boolean flag(JsonObject q, String key) {
        return l(q, key, 0) == 1;
    }

    private JsonObject info(Account a, JsonObject q) {
        boolean all = true;
        for (Map.Entry<String, JsonElement> e : q.entrySet()) {
            if (e.getKey().startsWith("with") && flag(q, e.getKey())) {
                all = false;
            }
        }
        JsonObject d = new JsonObject();
        if (all || flag(q, "withUser")) d.add("user", userJson(a));
        if ((all || flag(q, "withRealname")) && a.realname != null) d.add("realname", a.realname.deepCopy());
        if (all || flag(q, "withCreditScore")) d.add("creditScore", creditScoreJson(a));
        if (all || flag(q, "withCreditAmount")) d.add("creditAmount", creditAmountJson(a));
        if (all || flag(q, "withBorrow")) d.add("borrow", borrowJson(a));
        if ((all || flag(q, "withJob")) && a.job != null) d.add("job", a.job.deepCopy());
        if (all || flag(q, "withContact")) d.add("contact", a.contacts == null ? new JsonArray() : a.contacts.deepCopy());
        if ((all || flag(q, "withAddress")) && a.address != null) d.add("address", a.address.deepCopy());
        if ((all || flag(q, "withHouseholdAddress")) && a.householdAddress != null) {
            d.add("householdAddress", a.householdAddress.deepCopy());
        }
        if ((all || flag(q, "withQq")) && a.qq != null) {
            JsonObject qq = new JsonObject();
            qq.addProperty("account", a.qq);
            d.add("qq", qq);
        }
        if (all || flag(q, "withZhima")) {
            JsonObject z = new JsonObject();
            z.addProperty("isZhimaAuth", a.zhima ? 1 : 0);
            z.addProperty("isExceed", 0);
            d.add("zhima", z);
        }
        if (all || flag(q, "withDebitCard")) d.add("debitCard", cardsJson(a));
        // the status flags are small and always sent
        Borrow settled = null;
        for (Borrow b : a.borrows) {
            if (b.status == 7) settled = b;
        }
        d.addProperty("lastOverdueStatus", settled != null && settled.overdueDays > 0 ? 1 : 0);
        d.addProperty("photoComplete", photosComplete(a) ? 1 : 0);
        d.addProperty("mobileStatus", 1);
        d.addProperty("qqStatus", a.bindings.containsKey("QQ") ? 1 : 0);
        d.addProperty("weChatAuth", a.bindings.containsKey("WECHAT") ? 1 : 0);
        d.addProperty("weiboStatus", a.bindings.containsKey("WEIBO") ? 1 : 0);
        d.addProperty("jingdongStatus", 0);
        return d;
    }

    private JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("username", a.phone);
        u.addProperty("marryStatus", a.marryStatus);
        u.addProperty("eduDegree", a.eduDegree);
        u.addProperty("eduDegreeVerified", 0);
        u.addProperty("eduSchool", a.eduSchool);
        u.addProperty("inviteCode", a.inviteCode);
        u.addProperty("invitedBy", a.invitedBy);
        u.addProperty("writeOff", "0");
        u.addProperty("lastLoginTime", time(a.lastLoginTime));
        u.addProperty("lastLoginIp", a.lastIp);
        u.addProperty("lastChannel", a.lastChannel);
        u.addProperty("lastProductVersion", a.lastVersion);
        u.addProperty("prevLoginTime", time(a.prevLoginTime));
        u.addProperty("prevLoginIp", a.prevIp);
        u.addProperty("prevChannel", a.prevChannel);
        u.addProperty("prevProductVersion", a.prevVersion);
        return u;
    }

    private boolean photosComplete(Account a) {
        return a.photos.size() == 3;
    }

    private boolean photosExpired(Account a) {
        return a.idEnd != null && !a.idEnd.equals("长期") && parseDay(a.idEnd).isBefore(today());
    }

    /** 20 for the account and 20 for each profile step done. */
    private int score(Account a) {
        return 20 + (a.realname != null ? 20 : 0) + (a.job != null ? 20 : 0)
                + (a.contacts != null && a.contacts.size() > 0 ? 20 : 0) + (photosComplete(a) ? 20 : 0);
    }

    private JsonObject creditScoreJson(Account a) {
        JsonObject c = new JsonObject();
        c.addProperty("score", score(a));
        c.addProperty("updateTime", time(now()));
        return c;
    }

    private int credit(Account a) {
        return score(a) * 30;
    }

    private int used(Account a) {
        return a.hasOpenBorrow() ? a.last().amount : 0;
    }

    private JsonObject creditAmountJson(Account a) {
        JsonObject c = new JsonObject();
        c.addProperty("creditAmount", credit(a));
        c.addProperty("usedAmount", used(a));
        c.addProperty("availableAmount", credit(a) - used(a));
        return c;
    }

    private Reply locked() {
        return reply(fail("E03010008", "借款还清前，不允许修改信息。"));
    }

    /** The area chain as {provinceName, cityName, districtName}, or null when it is not one. */
    private String[] area(int province, int city, int district) {
        JsonObject p = item(config.getAsJsonObject("area").getAsJsonArray("data"), province);
        JsonObject c = p == null ? null : item(p.getAsJsonArray("children"), city);
        JsonObject d = c == null ? null : item(c.getAsJsonArray("children"), district);
        return d == null ? null : new String[]{s(p, "name"), s(c, "name"), s(d, "name")};
    }

    private JsonObject addressJson(JsonObject q, String prefix) {
        int p = (int) l(q, prefix + ".province", 0), c = (int) l(q, prefix + ".city", 0);
        int d = (int) l(q, prefix + ".district", 0);
        String[] names = area(p, c, d);
        String text = s(q, prefix + ".address");
        if (names == null || empty(text)) {
            return null;
        }
        JsonObject a = new JsonObject();
        a.addProperty("status", 1);
        a.addProperty("province", p);
        a.addProperty("provinceName", names[0]);
        a.addProperty("city", c);
        a.addProperty("cityName", names[1]);
        a.addProperty("district", d);
        a.addProperty("districtName", names[2]);
        a.addProperty("address", text.trim());
        a.addProperty("tel", "");
        a.addProperty("telArea", "");
        return a;
    }

    private Reply saveIdentity(Account me, JsonObject q) {
        if (me.hasOpenBorrow()) {
            return locked();
        }
        String name = s(q, "realname"), cardId = s(q, "cardId");
        if (empty(name) || cardId == null || !cardId.matches("^[1-9]\\d{16}[\\dXx]$")) {
            return reply(fail("E03010009", "请填写正确的姓名和身份证号"));
        }
        cardId = cardId.toUpperCase();
        if (me.realname != null && (!name.equals(s(me.realname, "realname"))
                || !cardId.equals(s(me.realname, "cardId")))) {
            return reply(fail("E03010009", "实名信息已认证，不可修改"));
        }
        JsonObject household = addressJson(q, "householdAddress"), live = addressJson(q, "address");
        if (household == null || live == null) {
            return reply(fail("E03010009", "请填写完整的户籍地址和现居住地址"));
        }
        String qq = s(q, "qq");
        if (!empty(qq) && !qq.matches("^\\d{5,12}$")) {
            return reply(fail("E03010009", "请输入正确的QQ号"));
        }
        if (q.has("eduDegree") && item(list("eduDegree"), (int) l(q, "eduDegree", 0)) == null
                || q.has("marryStatus") && item(list("marryStatus"), (int) l(q, "marryStatus", 0)) == null) {
            return reply(fail("E03010009", "请选择学历和婚姻状况"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("realname", name.trim());
        r.addProperty("cardId", cardId);
        r.addProperty("gender", (cardId.charAt(16) - '0') % 2 == 1 ? "男" : "女");
        r.addProperty("status", 1);
        me.realname = r;
        me.householdAddress = household;
        me.address = live;
        me.eduSchool = s(q, "eduSchool");
        if (q.has("eduDegree")) me.eduDegree = (int) l(q, "eduDegree", 0);
        if (q.has("marryStatus")) me.marryStatus = (int) l(q, "marryStatus", 0);
        me.qq = empty(qq) ? null : qq;
        return reply(ok(null, "保存成功"));
    }

    private Reply saveJob(Account me, JsonObject q) {
        if (me.hasOpenBorrow()) {
            return locked();
        }
        String name = s(q, "companyName"), hireDate = s(q, "hireDate"), tel = s(q, "companyTel");
        if (empty(name) || empty(tel) || hireDate == null || !hireDate.matches("^\\d{4}(0[1-9]|1[0-2])$")
                || hireDate.compareTo(today().format(DateTimeFormatter.ofPattern("yyyyMM"))) > 0) {
            return reply(fail("E03010009", "请填写单位名称、单位电话和正确的入职时间"));
        }
        int p = (int) l(q, "companyAddrProvince", 0), c = (int) l(q, "companyAddrCity", 0);
        int d = (int) l(q, "companyAddrDistrict", 0);
        if (area(p, c, d) == null || empty(s(q, "companyAddr"))) {
            return reply(fail("E03010009", "请填写完整的单位地址"));
        }
        JsonObject sector = item(list("jobPosition"), (int) l(q, "positionCategoryId", 0));
        if (q.has("positionCategoryId") && (sector == null
                || item(sector.getAsJsonArray("children"), (int) l(q, "positionId", 0)) == null)) {
            return reply(fail("E03010009", "请选择正确的行业和职位"));
        }
        if (q.has("incomeRankId") && item(list("jobIncomeRank"), (int) l(q, "incomeRankId", 0)) == null) {
            return reply(fail("E03010009", "请选择月收入"));
        }
        JsonObject job = new JsonObject();
        job.addProperty("status", 1);
        for (String k : new String[]{"companyName", "companyTelArea", "companyTel", "companyTelExtNumber",
                "department", "hireDate", "companyAddr"}) {
            job.addProperty(k, or(s(q, k), ""));
        }
        for (String k : new String[]{"positionCategoryId", "positionId", "incomeRankId", "companyAddrProvince",
                "companyAddrCity", "companyAddrDistrict"}) {
            job.addProperty(k, (int) l(q, k, 0));
        }
        job.addProperty("companyProperty", "");
        me.job = job;
        return reply(ok(null, "保存成功"));
    }

    private Reply saveContact(Account me, JsonObject q) {
        if (me.hasOpenBorrow()) {
            return locked();
        }
        JsonArray in;
        try {
            in = JsonParser.parseString(or(s(q, "contact"), "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return reply(fail("E03010009", "联系人信息格式不正确"));
        }
        JsonArray out = new JsonArray();
        List<String> mobiles = new ArrayList<String>();
        for (JsonElement e : in) {
            JsonObject c = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String name = s(c, "name"), mobile = s(c, "mobile");
            int rel = (int) l(c, "relationship", 0);
            if (empty(name) || !isPhone(mobile) || item(list("contactRelationship"), rel) == null) {
                return reply(fail("E03010009", "请填写联系人的姓名、手机号和关系"));
            }
            if (mobile.equals(me.phone) || mobiles.contains(mobile)) {
                return reply(fail("E03010009", "联系人手机号不能重复，也不能是本人手机号"));
            }
            mobiles.add(mobile);
            JsonObject o = new JsonObject();
            o.addProperty("name", name.trim());
            o.addProperty("mobile", mobile);
            o.addProperty("relationship", rel);
            out.add(o);
        }
        if (out.size() == 0) {
            return reply(fail("E03010009", "请至少填写一位联系人"));
        }
        me.contacts = out;
        return reply(ok(null, "保存成功"));
    }

    private static final String[] PHOTO_KINDS = {"face", "idcard1", "idcard2"};

    private Reply photoPaths(Account me, JsonObject q) {
        if (photosExpired(me)) {
            return reply(fail("E03030103", "身份证已过期，请重新上传照片"));
        }
        JsonObject d = new JsonObject();
        for (String kind : PHOTO_KINDS) {
            String flag = "with" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Path";
            if (!q.has(flag) || flag(q, flag)) {
                Photo p = me.photos.get(kind);
                d.addProperty(kind + "Path", p == null ? "" : p.id);
            }
        }
        return reply(ok(d, "成功"));
    }

    private Reply photos(Account me, JsonObject q) {
        JsonObject d = new JsonObject();
        for (String kind : PHOTO_KINDS) {
            if (flag(q, "with" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1))) {
                Photo p = me.photos.get(kind);
                if (p == null) {
                    return reply(fail("E03010009", "照片不存在，请重新上传"));
                }
                d.addProperty(kind, Base64.getEncoder().encodeToString(p.bytes));
            }
        }
        return reply(ok(d, "成功"));
    }

    private Reply upload(Account me, JsonObject q, Map<String, byte[]> files) {
        if (me.hasOpenBorrow()) {
            return new Reply(403, fail("E03010008", "借款还清前，不允许修改信息。"));
        }
        Map<String, Photo> next = new HashMap<String, Photo>(me.photos);
        String[] names = {"人脸照片", "身份证正面照", "身份证反面照"};
        for (int i = 0; i < PHOTO_KINDS.length; i++) {
            String kind = PHOTO_KINDS[i];
            byte[] bytes = files.get(kind);
            String id = s(q, kind + "Path");
            Photo old = me.photos.get(kind);
            if (bytes != null && bytes.length > 0) {
                Photo p = new Photo();
                p.id = empty(id) ? String.valueOf(now()) : id;
                p.bytes = bytes;
                next.put(kind, p);
            } else if (old == null || !empty(id) && !id.equals(old.id)) {
                return new Reply(400, fail("E03010009", "请上传" + names[i]));
            }
        }
        String begin = s(q, "beginDate"), end = s(q, "endDate");
        boolean newBack = files.get("idcard2") != null && files.get("idcard2").length > 0;
        if (newBack) {
            if (end == null || !(end.equals("长期") || end.matches("^\\d{8}$") && parseDay(end) != null)) {
                return new Reply(400, fail("E03010009", "身份证有效期不正确"));
            }
            if (!end.equals("长期") && parseDay(end).isBefore(today())) {
                return new Reply(400, fail("E03030103", "身份证已过期，请使用有效身份证"));
            }
        }
        me.photos.clear();
        me.photos.putAll(next);
        if (newBack) {
            me.idBegin = begin;
            me.idEnd = end;
        }
        JsonObject d = new JsonObject();
        for (String kind : PHOTO_KINDS) {
            d.addProperty(kind + "Path", me.photos.get(kind).id);
        }
        return reply(ok(d, "上传成功"));
    }

    /** Records the Zhima authorisation the callback page reports (LenderServer serves the page). */
    boolean zhimaCallback(String sid, String openId) {
        String userId = sessions.get(sid);
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) {
            return false;
        }
        a.zhima = true;
        a.zhimaOpenId = openId;
        return true;
    }

    private Reply isZhimaAuth(Account me) {
        if (!me.zhima) {
            return reply(fail("E03050001", "芝麻信用尚未授权"));
        }
        JsonObject z = new JsonObject();
        z.addProperty("isZhimaAuth", 1);
        z.addProperty("isExceed", 0);
        return reply(ok(z, "授权成功"));
    }

    // ------------------------------------------------------------------ borrows

    /** The first refusal that keeps the account from applying, or null. */
    private JsonObject refusal(Account a) {
        if (a.hasOpenBorrow()) {
            return fail("E03010008", "借款还清前，不允许修改信息。");
        }
        if (a.realname == null) {
            return fail("E03010028", "请先完善身份信息");
        }
        if (a.job == null) {
            return fail("E03010013", "请先完善工作信息");
        }
        if (a.contacts == null || a.contacts.size() == 0) {
            return fail("E03010013", "请先完善联系人信息");
        }
        if (!photosComplete(a)) {
            return fail("E03010029", "请先上传照片");
        }
        if (photosExpired(a)) {
            return fail("E03030103", "身份证已过期，请重新上传照片");
        }
        return null;
    }

    private Reply canApply(Account me) {
        JsonObject refused = refusal(me);
        return reply(refused != null ? refused : ok(creditAmountJson(me), "可以申请借款"));
    }

    private JsonObject card(Account a, String cardNo) {
        for (JsonObject c : a.cards) {
            if (s(c, "cardNo").equals(cardNo)) {
                return c;
            }
        }
        return null;
    }

    private Reply apply(Account me, JsonObject q) {
        if (!codeOk(me.phone, "applyCode", s(q, "smsCode"))) {
            return reply(fail("E00060002", "验证码不正确"));
        }
        JsonObject refused = refusal(me);
        if (refused != null) {
            return reply(refused);
        }
        int amount = (int) l(q, "amount", 0), interestId = (int) l(q, "interestId", 0);
        JsonObject fee = null;
        for (JsonElement e : list("productFee")) {
            if (e.getAsJsonObject().get("amount").getAsInt() == amount) {
                for (JsonElement f : e.getAsJsonObject().getAsJsonArray("feeList")) {
                    if (f.getAsJsonObject().get("interestId").getAsInt() == interestId) {
                        fee = f.getAsJsonObject();
                    }
                }
            }
        }
        if (fee == null) {
            return reply(fail("E03020001", "借款金额或期限不正确"));
        }
        if (amount > credit(me) - used(me)) {
            return reply(fail("E03020002", "借款金额超出可用额度"));
        }
        JsonObject card = card(me, s(q, "cardNo"));
        if (card == null) {
            return reply(fail("E03010010", "请选择您绑定的银行卡"));
        }
        useCode(me.phone, "applyCode");
        Borrow b = new Borrow();
        b.nid = "B" + today().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%05d", nextBorrow++);
        b.status = 1;
        b.addTime = now();
        b.amount = amount;
        b.interestId = interestId;
        b.productId = fee.get("productId").getAsInt();
        b.fee = fee.get("fee").getAsDouble();
        b.period = s(fee, "period");
        b.days = Integer.parseInt(b.period.replaceAll("\\D", ""));
        b.cardNo = s(card, "cardNo");
        b.bankName = s(card, "bankName");
        me.borrows.add(b);
        step(b, "提交申请", "借款申请已提交，金额" + amount + "元，期限" + b.period + "，正在审核。");
        message(me, "借款申请已提交", "您申请的" + amount + "元借款（" + b.period + "）已提交，请留意审核结果。");
        JsonObject d = new JsonObject();
        d.addProperty("nid", b.nid);
        return reply(ok(d, "借款申请已提交"));
    }

    private Reply fastApprove(Account me, JsonObject q) {
        Borrow b = me.last();
        String userId = s(q, "userId");
        if (b == null || !b.nid.equals(s(q, "nid")) || b.status != 1 || !empty(userId) && !userId.equals(me.userId)) {
            return reply(fail("E03020004", "该借款不在审核中"));
        }
        // the review: an applicant between 18 and 60 years old is lent the money at once
        LocalDate born = parseDay(s(me.realname, "cardId").substring(6, 14));
        long age = born == null ? -1 : ChronoUnit.YEARS.between(born, today());
        if (age < 18 || age > 60) {
            b.status = 2;
            step(b, "审核未通过", "很遗憾，您的借款申请未通过审核。");
            message(me, "借款审核未通过", "很遗憾，您的" + b.amount + "元借款申请未通过审核。");
        } else {
            b.status = 5;
            b.loanTime = now();
            step(b, "审核通过", "您的借款申请已通过审核。");
            step(b, "放款成功", money(b.amount - b.fee) + "元已打入您尾号" + tail(b.cardNo) + "的" + b.bankName
                    + "卡，请于" + due(b) + "前还款。");
            message(me, "放款成功", "您的" + b.amount + "元借款已放款至尾号" + tail(b.cardNo) + "的银行卡，到期日" + due(b) + "。");
        }
        return reply(ok(borrowJson(me), "审核完成"));
    }

    private LocalDate dueDate(Borrow b) {
        return day(b.loanTime).plusDays(b.days);
    }

    private String due(Borrow b) {
        return dueDate(b).toString();
    }

    private int overdueDays(Borrow b) {
        if (b.status == 7) return b.overdueDays;
        if (b.status != 5) return 0;
        return (int) Math.max(0, ChronoUnit.DAYS.between(dueDate(b), today()));
    }

    /** 逾期罚息: 0.5% of the principal a day. */
    private double overdueFee(Borrow b) {
        return b.status == 7 ? b.overdueFee : round(b.amount * 0.005 * overdueDays(b));
    }

    private double unpaid(Borrow b) {
        return b.status == 5 ? round(b.amount + overdueFee(b)) : 0;
    }

    private boolean pending(Borrow b) {
        if (b.pendingOrder != null && now() - b.pendingSince >= 30 * MINUTE) {
            b.pendingOrder = null; // valid_order is 30 minutes
        }
        return b.pendingOrder != null;
    }

    private JsonArray fees(Borrow b) {
        JsonArray a = new JsonArray();
        if (b.status == 5 || b.status == 7) {
            a.add(fee("本金", b.amount));
            if (overdueDays(b) > 0) {
                a.add(fee("逾期罚息", overdueFee(b)));
            }
        }
        return a;
    }

    private JsonObject fee(String name, double amount) {
        JsonObject f = new JsonObject();
        f.addProperty("feeName", name);
        f.addProperty("curReceiveAmount", amount);
        f.addProperty("periodNum", 1);
        return f;
    }

    private static final Map<Integer, String> STATUS_NAMES = new HashMap<Integer, String>();

    static {
        STATUS_NAMES.put(0, "未申请");
        STATUS_NAMES.put(1, "审核中");
        STATUS_NAMES.put(2, "审核未通过");
        STATUS_NAMES.put(5, "已放款");
        STATUS_NAMES.put(7, "已还清");
    }

    private JsonObject borrowJson(Account a) {
        Borrow b = a.last();
        JsonObject o = new JsonObject();
        int status = b == null ? 0 : b.status;
        o.addProperty("status", status);
        o.addProperty("statusName", STATUS_NAMES.get(status));
        o.addProperty("addTime", b == null ? 0 : b.addTime);
        o.add("periodRepayDtlInfos", b == null ? new JsonArray() : fees(b));
        if (b == null) {
            o.addProperty("amount", 0);
            o.addProperty("unpaidAmount", 0);
            o.addProperty("canRepay", 0);
            return o;
        }
        o.addProperty("nid", b.nid);
        o.addProperty("amount", b.amount);
        o.addProperty("unpaidAmount", unpaid(b));
        o.addProperty("debtAmount", unpaid(b));
        o.addProperty("paidAmount", b.paid);
        o.addProperty("canRepay", b.status == 5 && !pending(b) ? 1 : 0);
        o.addProperty("verifyStage", b.status == 1 ? 1 : b.status == 2 ? 2 : 3);
        o.addProperty("verifyStageName", b.status == 1 ? "资料审核中" : b.status == 2 ? "审核未通过" : "已放款");
        if (b.loanTime != 0) {
            o.addProperty("loanTime", b.loanTime);
            o.addProperty("dueDay", due(b));
            o.addProperty("dayPassDue", overdueDays(b));
            o.addProperty("daysBeforeDue", b.status == 5 ? Math.max(0, ChronoUnit.DAYS.between(today(), dueDate(b))) : 0);
        }
        o.addProperty("settleTime", b.settleTime);
        return o;
    }

    private void step(Borrow b, String title, String content) {
        JsonObject p = new JsonObject();
        p.addProperty("time", now());
        p.addProperty("title", title);
        p.addProperty("content", content);
        b.progress.add(0, p); // newest first
    }

    private Reply progress(Account me) {
        JsonArray a = new JsonArray();
        if (me.last() != null) {
            for (JsonObject p : me.last().progress) {
                a.add(p.deepCopy());
            }
        }
        return reply(ok(a, "成功"));
    }

    private Reply history(Account me) {
        JsonArray out = new JsonArray();
        for (int i = me.borrows.size() - 1; i >= 0; i--) {
            Borrow b = me.borrows.get(i);
            if (b.status != 5 && b.status != 7) {
                continue; // only money that was lent
            }
            JsonObject h = new JsonObject();
            h.addProperty("nid", b.nid);
            h.addProperty("applyTime", b.addTime);
            h.addProperty("loanTime", b.loanTime);
            h.addProperty("lendDate", day(b.loanTime).toString());
            h.addProperty("capital", b.amount);
            h.addProperty("fee", b.fee);
            h.addProperty("loanAmount", b.amount - b.fee);
            h.addProperty("borrowDays", b.days);
            h.addProperty("cardNo", b.cardNo);
            h.addProperty("cardBankName", b.bankName);
            h.addProperty("phone", me.phone);
            h.addProperty("chname", s(me.realname, "realname"));
            int overdue = overdueDays(b);
            h.addProperty("delinquentDays", b.status == 5 ? overdue : 0);
            h.addProperty("maxDelinquentDays", overdue);
            h.addProperty("delinquentAmount", overdueFee(b));
            h.addProperty("freeChargeAmount", b.ticketValue);
            h.addProperty("repayStatus", b.status == 7 ? 1 : pending(b) ? 3 : b.lastPayFailed ? 2 : 0);
            h.addProperty("accountStatus", overdue > 0 ? 3 : b.status == 7 ? 2 : 1);
            h.addProperty("repayChannel", b.repayChannel);
            h.addProperty("clearTime", b.settleTime);
            JsonArray fees = new JsonArray();
            for (JsonElement e : fees(b)) {
                JsonObject f = new JsonObject();
                double amount = e.getAsJsonObject().get("curReceiveAmount").getAsDouble();
                f.addProperty("feeName", s(e.getAsJsonObject(), "feeName"));
                f.addProperty("receiveAmountSum", amount);
                f.addProperty("receiptAmountSum", b.status == 7 ? amount : 0);
                f.addProperty("curReceiptAmount", amount);
                f.addProperty("repayStatus", b.status == 7 ? 1 : 0);
                fees.add(f);
            }
            h.add("periodRepayDtlInfos", fees);
            out.add(h);
        }
        return reply(ok(out, "成功"));
    }

    // ------------------------------------------------------------------ repayment

    /** The borrow a repayment names, or the refusal message. */
    private Object repayable(Account me, JsonObject q) {
        Borrow b = me.last();
        if (b == null || !b.nid.equals(s(q, "nid")) || b.status != 5) {
            return "该借款无需还款";
        }
        if (card(me, s(q, "cardNo")) == null) {
            return "请选择您绑定的银行卡";
        }
        long ticketId = l(q, "ticketId", 0);
        if (ticketId != 0 && usableTicket(me, ticketId, unpaid(b)) == null) {
            return "还款券不可用";
        }
        return b;
    }

    private Ticket usableTicket(Account a, long id, double amount) {
        for (Ticket t : a.tickets) {
            if (t.id == id && ticketStatus(t) == 0 && t.value < amount) {
                return t;
            }
        }
        return null;
    }

    private int ticketStatus(Ticket t) {
        return t.usedBy != null ? 1 : now() - t.addTime > 30 * DAY ? 2 : 0;
    }

    /** Settles the borrow from the card: the amount due less the ticket's value. */
    private void settle(Account a, Borrow b, String cardNo, long ticketId, String channel) {
        double due = unpaid(b);
        Ticket t = ticketId == 0 ? null : usableTicket(a, ticketId, due);
        b.overdueDays = overdueDays(b);
        b.overdueFee = overdueFee(b);
        b.ticketValue = t == null ? 0 : t.value;
        b.paid = round(due - b.ticketValue);
        if (t != null) {
            t.usedBy = b.nid;
        }
        b.status = 7;
        b.settleTime = now();
        b.repayChannel = channel;
        b.pendingOrder = null;
        b.lastPayFailed = false;
        step(b, "还款成功", "已从尾号" + tail(cardNo) + "的银行卡扣款" + money(b.paid) + "元，借款已还清。");
        message(a, "还款成功", "您的借款已还清，本次还款" + money(b.paid) + "元。");
    }

    private Reply lycheeRepay(Account me, JsonObject q) {
        Object r = repayable(me, q);
        if (r instanceof Borrow && pending((Borrow) r)) {
            JsonObject body = fail("E00070000", "您有一笔还款正在处理中，请留意最新消息");
            body.addProperty("status", 1);
            return reply(body);
        }
        if (!(r instanceof Borrow)) {
            return reply(fail("E00000001", (String) r));
        }
        settle(me, (Borrow) r, s(q, "cardNo"), l(q, "ticketId", 0), "快捷还款");
        JsonObject body = ok(null, "还款成功");
        body.addProperty("error", "E00000000");
        return reply(body);
    }

    private Reply onekeyRepay(Account me, JsonObject q) {
        Object r = repayable(me, q);
        if (!(r instanceof Borrow) || pending((Borrow) r)) {
            return reply(fail("E00000001", r instanceof Borrow ? "您有一笔还款正在处理中" : (String) r));
        }
        settle(me, (Borrow) r, s(q, "cardNo"), l(q, "ticketId", 0), "一键还款");
        return reply(ok(null, "还款成功"));
    }

    private Reply lianlianPay(Account me, JsonObject q) {
        Object r = repayable(me, q);
        if (!(r instanceof Borrow)) {
            return reply(fail("E00000001", (String) r));
        }
        if (me.realname == null) {
            return reply(fail("E00000001", "请先完成实名认证"));
        }
        Borrow b = (Borrow) r;
        long ticketId = l(q, "ticketId", 0);
        Ticket t = ticketId == 0 ? null : usableTicket(me, ticketId, unpaid(b));
        Order o = new Order();
        o.no = "LL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now())) + String.format("%04d", nextOrder++);
        o.userId = me.userId;
        o.nid = b.nid;
        o.cardNo = s(q, "cardNo");
        o.ticketId = ticketId;
        o.money = round(unpaid(b) - (t == null ? 0 : t.value));
        o.time = now();
        orders.put(o.no, o);
        b.pendingOrder = o.no;
        b.pendingSince = o.time;
        TreeMap<String, String> vo = new TreeMap<String, String>();
        vo.put("busi_partner", "101001");
        vo.put("no_order", o.no);
        vo.put("dt_order", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.time)));
        vo.put("name_goods", "示例借还款");
        vo.put("id_type", "0");
        vo.put("id_no", s(me.realname, "cardId"));
        vo.put("acct_name", s(me.realname, "realname"));
        vo.put("card_no", o.cardNo);
        vo.put("money_order", String.format("%.2f", o.money));
        JsonObject risk = new JsonObject();
        risk.addProperty("frms_ware_category", "2010");
        risk.addProperty("user_info_mercht_userno", me.userId);
        risk.addProperty("user_info_bind_phone", me.phone);
        risk.addProperty("user_info_dt_register", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(me.addTime)));
        risk.addProperty("user_info_full_name", s(me.realname, "realname"));
        risk.addProperty("user_info_id_no", s(me.realname, "cardId"));
        risk.addProperty("user_info_identify_state", "1");
        vo.put("risk_item", risk.toString());
        vo.put("valid_order", "30");
        vo.put("sign_type", "MD5");
        vo.put("user_id", me.userId);
        vo.put("oid_partner", OID_PARTNER);
        vo.put("notify_url", NOTIFY_URL);
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : vo.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        vo.put("sign", md5(signed + "&key=" + PARTNER_KEY));
        JsonObject d = new JsonObject();
        for (Map.Entry<String, String> e : vo.entrySet()) {
            d.addProperty(e.getKey(), e.getValue());
        }
        return reply(ok(d, "订单已创建"));
    }

    /** The client reports that the payment SDK did not pay (transStatus 2). */
    private Reply lianlianFailed(Account me, JsonObject q) {
        Order o = orders.get(s(q, "billNo"));
        if (o == null || !o.userId.equals(me.userId)) {
            return reply(fail("E00000001", "订单不存在"));
        }
        for (Borrow b : me.borrows) {
            if (o.no.equals(b.pendingOrder)) {
                b.pendingOrder = null;
                b.lastPayFailed = true;
                step(b, "还款失败", "连连支付未完成：" + or(s(q, "msg"), "") );
            }
        }
        orders.remove(o.no);
        return reply(ok(null, "已记录"));
    }

    // ------------------------------------------------------------------ cards

    private JsonArray cardsJson(Account a) {
        JsonArray out = new JsonArray();
        for (JsonObject c : a.cards) {
            out.add(c.deepCopy());
        }
        return out;
    }

    private Reply bindCard(Account me, JsonObject q) {
        String cardNo = s(q, "cardNo"), mobile = s(q, "mobile");
        if (l(q, "cardType", 1) != 1) {
            return reply(fail("E03010009", "仅支持绑定借记卡"));
        }
        if (cardNo == null || !cardNo.matches("^\\d{13,19}$")) {
            return reply(fail("E00060003", "银行卡号不正确，请核对后重新输入"));
        }
        JsonObject bank = item(list("bankList"), (int) l(q, "bankId", 0));
        if (bank == null) {
            return reply(fail("E03010009", "请选择开户银行"));
        }
        if (!isPhone(mobile)) {
            return reply(fail("E03010009", "请输入银行预留手机号"));
        }
        for (Account a : accounts.values()) {
            if (card(a, cardNo) != null) {
                return reply(fail("E03010015", "该银行卡已绑定，请勿重复添加"));
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("bankId", bank.get("id").getAsInt());
        c.addProperty("bankName", s(bank, "name"));
        c.addProperty("cardNo", cardNo);
        c.addProperty("cardType", 1);
        c.addProperty("creditAmount", 0);
        c.addProperty("enabled", 1);
        c.addProperty("mobile", mobile);
        c.addProperty("status", 1);
        me.cards.add(c);
        return reply(ok(c.deepCopy(), "绑定成功"));
    }

    private Reply disableCard(Account me, JsonObject q) {
        JsonObject c = card(me, s(q, "cardNo"));
        if (c == null) {
            return reply(fail("E03010010", "银行卡不存在"));
        }
        if (me.hasOpenBorrow()) {
            return reply(fail("E03010008", "您的借款未还清，暂不支持此操作"));
        }
        me.cards.remove(c);
        return reply(ok(null, "删除成功"));
    }

    // ------------------------------------------------------------------ points, tickets, messages

    private void addPoints(Account a, int delta, String remark) {
        a.points += delta;
        JsonObject log = new JsonObject();
        log.addProperty("delta", delta);
        log.addProperty("remark", remark);
        log.addProperty("addTime", now());
        a.pointLogs.add(0, log);
    }

    /** A sign gives 10 points, 5 more for each day of the run before it, at most 30. */
    private int signPoints(int run) {
        return 10 + 5 * Math.min(run, 4);
    }

    private int run(Account a) { // days signed in a row up to yesterday or today
        return a.lastSign != null && !a.lastSign.isBefore(today().minusDays(1)) ? a.signStreak : 0;
    }

    private Reply pointStatus(Account me) {
        boolean signed = today().equals(me.lastSign);
        JsonObject d = new JsonObject();
        d.addProperty("signStatus", signed ? 1 : 0);
        d.addProperty("totalSign", me.totalSign);
        d.addProperty("point", me.points);
        d.addProperty("nextSignPoint", signPoints(run(me)));
        return reply(ok(d, "成功"));
    }

    private Reply sign(Account me) {
        if (today().equals(me.lastSign)) {
            return reply(fail("E04010001", "今日已签到，明天再来吧"));
        }
        int points = signPoints(run(me));
        me.signStreak = run(me) + 1;
        me.lastSign = today();
        me.totalSign++;
        addPoints(me, points, "签到奖励");
        JsonObject d = new JsonObject();
        d.addProperty("delta", points);
        d.addProperty("point", me.points);
        return reply(ok(d, "签到成功"));
    }

    private Reply pointList(Account me) {
        JsonObject d = new JsonObject();
        d.addProperty("point", me.points);
        JsonArray logs = new JsonArray();
        for (JsonObject l : me.pointLogs) {
            logs.add(l.deepCopy());
        }
        d.add("userPointChangeLogs", logs);
        return reply(ok(d, "成功"));
    }

    private JsonObject ticketJson(Ticket t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("cost", t.cost);
        o.addProperty("value", t.value);
        o.addProperty("addTime", t.addTime);
        o.addProperty("status", ticketStatus(t));
        return o;
    }

    /** The most valuable unused ticket the user holds that is worth less than the amount due. */
    private Reply availableTicket(Account me, JsonObject q) {
        Borrow b = me.last();
        double amount = b != null && b.status == 5 && b.nid.equals(s(q, "nid")) ? unpaid(b) : 0;
        Ticket best = null;
        for (Ticket t : me.tickets) {
            if (usableTicket(me, t.id, amount) != null && (best == null || t.value > best.value)) {
                best = t;
            }
        }
        return reply(best == null ? fail("E04010003", "暂无可用的还款券") : ok(ticketJson(best), "成功"));
    }

    private Reply exchangeList(Account me) {
        JsonObject d = new JsonObject();
        d.addProperty("point", me.points);
        d.add("exchangeList", list("pointExchange").deepCopy());
        return reply(ok(d, "成功"));
    }

    private Reply exchange(Account me, JsonObject q) {
        JsonObject offer = item(list("pointExchange"), (int) l(q, "id", 0));
        if (offer == null) {
            return reply(fail("E03010009", "兑换项目不存在"));
        }
        Ticket t = new Ticket();
        t.cost = offer.get("cost").getAsInt();
        if (me.points < t.cost) {
            return reply(fail("E04010002", "积分不足，暂不能兑换"));
        }
        t.id = nextTicket++;
        t.name = s(offer, "name");
        t.value = offer.get("value").getAsInt();
        t.addTime = now();
        me.tickets.add(0, t);
        addPoints(me, -t.cost, "兑换" + t.name);
        JsonObject d = new JsonObject();
        d.addProperty("point", me.points);
        d.add("ticket", ticketJson(t));
        return reply(ok(d, "兑换成功"));
    }

    private Reply exchangeRecord(Account me) {
        JsonArray a = new JsonArray();
        for (Ticket t : me.tickets) {
            a.add(ticketJson(t));
        }
        JsonObject d = new JsonObject();
        d.add("exchangeRecords", a);
        return reply(ok(d, "成功"));
    }

    private void message(Account a, String title, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("title", title);
        m.addProperty("content", content);
        m.addProperty("addTime", now());
        m.addProperty("updateTime", now());
        a.messages.add(0, m);
    }

    private Reply fetchMessages(Account me) {
        JsonArray a = new JsonArray();
        for (JsonObject m : me.messages) {
            a.add(m.deepCopy());
        }
        JsonObject d = new JsonObject();
        d.add("message", a);
        return reply(ok(d, "成功"));
    }

    private Reply feedback(JsonObject q, Account me) {
        long type = l(q, "feedbackType", l(q, "type", 0));
        String content = s(q, "content");
        if (item(list("dataFeedbackType"), (int) type) == null) {
            return reply(fail("E05010001", "请选择问题类型"));
        }
        if (content == null || content.trim().length() < 3) {
            return reply(fail("E05010001", "反馈内容不能少于3个字"));
        }
        JsonObject f = new JsonObject();
        f.addProperty("userId", me == null ? null : me.userId);
        f.addProperty("feedbackType", type);
        f.addProperty("content", content.trim());
        f.addProperty("time", now());
        feedbacks.add(f);
        return reply(ok(null, "感谢您的反馈"));
    }

    // ------------------------------------------------------------------ helpers

    private static Reply reply(JsonObject body) {
        return new Reply(200, body);
    }

    static JsonObject ok(JsonElement data, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("error", "");
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject fail(String error, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("error", error);
        o.addProperty("msg", msg);
        return o;
    }

    private JsonArray list(String section) {
        return config.getAsJsonObject(section).getAsJsonArray("data");
    }

    private static JsonObject item(JsonArray items, int id) {
        if (items != null) {
            for (JsonElement e : items) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A string parameter; numbers come back as their text, JSON null and absence as null. */
    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A whole-number parameter sent as a number or as text ("1"); def when absent or not a number. */
    static long l(JsonObject o, String key, long def) {
        String v = s(o, key);
        try {
            return v == null ? def : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String or(String s, String def) {
        return s == null ? def : s;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("^\\d{11}$"); // the app's own rule: 11 digits
    }

    private static String mask(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private static String tail(String cardNo) {
        return cardNo.substring(cardNo.length() - 4);
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String money(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.format("%.2f", d);
    }

    private static long now() {
        return LenderServer.now();
    }

    private static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate today() {
        return day(now());
    }

    /** yyyyMMdd, or null. */
    private static LocalDate parseDay(String s) {
        try {
            return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String time(long ms) {
        return ms == 0 ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String digest(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        return digest("SHA-256", text);
    }

    private static String md5(String text) {
        return digest("MD5", text);
    }
}
