// Stands in for the CylaNex backend server (sign-in, accounts, billing, welfare, messages, service), which can't be had here.
package com.cylanex.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * In-process HTTP server on 127.0.0.1 answering every HostConstants endpoint (POST, form-encoded, path "/" + field
 * name) with the {code,msg,data} envelope the SDK's parsers read. State lives in memory; lists come from the data
 * file (system property cylanex.stub.data, else stubs/backend/backend-data.json).
 */
public class BackendStub {

    /* Server-driven gates, set by tests. */
    public volatile boolean realNameRequired;    // userPlayLogin answers 101 while the account has no real name
    public volatile boolean minor;               // userPlayLogin and userVerified answer 102
    public volatile String serverOpenTime = "";  // not empty: userPlayLogin answers 2 with data.first_time
    public volatile boolean ifFracture = true;   // getGameNotice data.if_fracture (wallet top-up switch)

    private static final String ACCOUNT_RULE = "^([a-zA-Z])(?![a-zA-Z]+$)[0-9A-Za-z]{5,14}$";
    private static final String[] SUB_KEYS = {"id", "user_id", "game_id", "nickname", "old_nickname", "uid", "status",
            "createtime", "is_transfer", "is_default", "mac", "pi"};
    private static final int PAGE_SIZE = 20;

    private final Random random = new Random();
    private HttpServer server;
    private String host;
    private JSONObject data;
    private String okMsg;
    private int nextId = 1;

    private final List<Acc> accounts = new ArrayList<>();
    private final Map<String, Acc> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();      // mobile|type -> code
    private final Map<String, String> lastCodes = new HashMap<>();  // mobile -> last code sent
    private final Map<String, String[]> tickets = new HashMap<>();  // forget-password ticket -> {mobile, code}
    private final List<JSONObject> subs = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> served = new ArrayList<>();          // endpoint names posted to, in order
    private final Set<String> bare = new HashSet<>();               // endpoint names answered without data

    private static class Acc {
        int id;
        String username = "", password = "", mobile = "", nickname = "", portrait = "";
        String realname = "", idcard = "", promoteId = "";
        int firstUserPlay;
        boolean mobileChecked;
        BigDecimal money = BigDecimal.ZERO, welfare = BigDecimal.ZERO, promoteMoney = BigDecimal.ZERO;
        final Set<String> read = new HashSet<>();  // ids of the messages read
        final List<JSONObject> coupons = new ArrayList<>(), gifts = new ArrayList<>(), opinions = new ArrayList<>(),
                rebates = new ArrayList<>(), moneyLog = new ArrayList<>(), welfareLog = new ArrayList<>();
    }

    /** A business answer other than 200 (HTTP 200, envelope code != 200). */
    private static class Answer extends RuntimeException {
        final int code;
        final Object data;

        Answer(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }

    private static Answer fail(int code, String msg) {
        return new Answer(code, msg, null);
    }

    public static BackendStub start() {
        try {
            BackendStub stub = new BackendStub();
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.host = "http://127.0.0.1:" + stub.server.getAddress().getPort();
            stub.load();
            stub.server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    stub.handle(exchange);
                }
            });
            stub.server.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    public String host() {
        return host;
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code the 'phone' with this number received (null if none). */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** The payment provider's confirmation: the only way an order (game or wallet top-up) becomes paid. */
    public synchronized void markPaid(String orderNumber) {
        JSONObject o = find(orders, "ordernumber", orderNumber);
        if (o == null) throw new IllegalArgumentException("no order " + orderNumber);
        if (o.optInt("status") != 0) throw new IllegalStateException("order " + orderNumber + " is not unpaid");
        try {
            settle(o);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The endpoint names (HostConstants field names) posted to so far, in order. */
    public synchronized List<String> served() {
        return new ArrayList<>(served);
    }

    /** The billing side turns a pay method or the platform activity (a pay_code of pay_methods) on or off. */
    public synchronized void setPayStatus(String payCode, boolean on) {
        JSONObject conf = payConfig(payCode);
        if (conf == null) throw new IllegalArgumentException("no pay method " + payCode);
        try {
            conf.put("pay_status", on);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on, answers to this endpoint (HostConstants field name) keep their code and msg but carry no data. */
    public synchronized void withoutData(String name) {
        bare.add(name);
    }

    /** Every token issued so far stops being valid: the next call with one answers 1001. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // ---------------------------------------------------------------- data file, transport

    private void load() throws Exception {
        String path = System.getProperty("cylanex.stub.data", "stubs/backend/backend-data.json");
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{host}", host));
        JSONObject texts = obj(data, "files");
        for (Iterator<String> names = texts.keys(); names.hasNext(); ) {
            String name = names.next();
            files.put(name, texts.optString(name).getBytes(StandardCharsets.UTF_8));
        }
        File[] images = new File("stubs/backend/files").listFiles();
        for (File image : images != null ? images : new File[0]) {
            files.put(image.getName(), Files.readAllBytes(image.toPath()));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                serveGet(ex, path);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> upload = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type, p, upload);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            JSONObject answer;
            synchronized (this) {
                served.add(path.substring(1));
                answer = answer(path.substring(1), p, upload);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", "{\"code\":404,\"msg\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            String msg = JSONObject.quote("服务器错误：" + e);
            send(ex, 500, "application/json; charset=utf-8", ("{\"code\":500,\"msg\":" + msg + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String name, Map<String, String> p, Map<String, byte[]> upload) throws Exception {
        int code = 200;
        okMsg = "成功";
        Object d;
        try {
            d = dispatch(name, p, upload);
        } catch (Answer a) {
            if (a.code == 404) return null;
            code = a.code;
            d = a.data != null ? a.data : emptyData(name);
            okMsg = a.getMessage();
        }
        JSONObject o = new JSONObject().put("code", code).put("msg", okMsg).put("time", System.currentTimeMillis() / 1000);
        if (d != null && !bare.contains(name)) o.put("data", d);
        return o;
    }

    private void serveGet(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(name);
        }
        if (path.startsWith("/apk/") && name.endsWith(".apk")) {
            bytes = new byte[256 * 1024];
            new Random(name.hashCode()).nextBytes(bytes);
            bytes[0] = 'P';
            bytes[1] = 'K';
            bytes[2] = 3;
            bytes[3] = 4;
            send(ex, 200, "application/vnd.android.package-archive", bytes);
        } else if (path.startsWith("/files/") && bytes != null) {
            send(ex, 200, contentType(name), bytes);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void form(String body, Map<String, String> p) throws IOException {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text fields into p, file parts (by field name) into files. */
    private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            if (part.startsWith("--")) break;
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                files.put(name, bytes);
                p.put(name + ".filename", fileName);
            } else if (name != null) {
                p.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    // ---------------------------------------------------------------- dispatch

    private Object dispatch(String name, Map<String, String> p, Map<String, byte[]> upload) throws Exception {
        switch (name) {
            // A. authentication
            case "login": return login(p);
            case "register": return register(p);
            case "getGenerateUsername": return newUsername();
            case "phoneLogin": return phoneLogin(p);
            case "manySendCode": return sendCode(p);
            case "forgetCode": return forgetCode(p);
            case "forgetPasswordNew": return forgetPasswordNew(p);
            case "setPassword": return setPassword(p);
            case "loginLayer": auth(p).firstUserPlay = 1; return null;
            case "getUserLogintimeSum": auth(p); return null;
            case "logout": auth(p); tokens.remove(s(p, "token")); okMsg = "退出成功"; return null;
            // B. secondary accounts
            case "getSubList": return subList(p);
            case "userPlayRegister": return subCreate(p);
            case "userPlayLogin": return subLogin(p);
            case "userPlayTransfer": return subDefault(p);
            case "userPlayCrt": return subRename(p);
            case "userPlayDel": return subDelete(p);
            case "setUserPlayInfo": return roleReport(p);
            // C. account and profile
            case "getUserInfo": return accountData(auth(p), s(p, "token"));
            case "getTotal": return totals(auth(p));
            case "changeNickName": return changeNickName(p);
            case "changePassword": return changePassword(p);
            case "bindPhone": return bindPhone(p);
            case "changeMobileFirst": return changeMobileFirst(p);
            case "changeMobile": return changeMobile(p);
            case "userVerified": return userVerified(p);
            case "uploadPortrait": return uploadPortrait(p);
            case "upload": return upload(p, upload);
            // D. wallet
            case "getWalletUserInfo": return walletInfo(auth(p));
            case "getMoneyDetail": return records(auth(p).moneyLog, p);
            case "getWelfareDetail": return records(auth(p).welfareLog, p);
            case "walletRechargeList": auth(p); return obj(data, "wallet_recharge");
            case "rechargeParking": return rechargeParking(p);
            // E. coupons, gifts, welfare, rebates
            case "getWelfareCount": return welfareCount(auth(p));
            case "getDiscountList": return discountList(p);
            case "receiveCoupon": return receiveCoupon(p);
            case "getGiftList": return giftList(p);
            case "receiveGift": return receiveGift(p);
            case "getMyCouponNumber": return myCouponNumber(auth(p));
            case "getMyCoupon": return myCoupons(p);
            case "getMyGiftTotal": return myGiftTotal(auth(p));
            case "getMyGiftList": return myGifts(p);
            case "getGameRebateActivity": auth(p); return new JSONObject().put("list", arr(data, "activities"));
            case "getRechargeMoney": return rechargeMoney(p);
            case "submitRebateApply": return submitRebate(p);
            case "getTradeList": auth(p); return page(toList(arr(data, "trades")), p);
            // F. messages
            case "getMessageList": return messages(auth(p), "notices", p);
            case "getActivityMessageList": return messages(auth(p), "activity_messages", p);
            case "getCommentMessageList": return comments(auth(p), p);
            case "getMessageDetail": return messageDetail(p);
            case "getCommentMessageDetail": return commentDetail(p);
            // G. customer service
            case "getOnlineService": auth(p); return obj(data, "online_service");
            case "getQuestionType": auth(p); return new JSONObject().put("list", arr(data, "question_types"));
            case "getQuestionList": return questions(p);
            case "getQuestionDetail": return questionDetail(p);
            case "subOpinion": return subOpinion(p);
            // H. orders and rebate records
            case "getSpendOrder": return spendOrders(p);
            case "getSpendOrderDetail": return spendOrderDetail(p);
            case "operateOrder": return cancelOrder(p);
            case "getApplyRecord": return page(auth(p).rebates, p);
            case "modifyRebateOrderReadState": return rebateRead(p);
            // I. recharge / pay
            case "createAdvancePaymentOrder": return createOrder(p);
            case "getPayList": auth(p); return obj(data, "pay_methods");
            case "getAvailableCouponList": return availableCoupons(p);
            case "payOrderNew": return payOrder(p);
            // J. notice, and the calls inside ClientRequest
            case "getGameNotice": return gameNotice();
            case "getUpdateResult": return update(p.get("version"));
            case "getCylaNexAppUrl": return new JSONObject().put("url", data.optString("app_url"));
            default: throw fail(404, "接口不存在");
        }
    }

    /** What a failed list call still carries (message lists read data.total before the code). */
    private static Object emptyData(String name) throws Exception {
        switch (name) {
            case "getMessageList":
            case "getActivityMessageList":
            case "getCommentMessageList":
                return new JSONObject().put("total", 0).put("read_total", 0).put("reply_total", 0).put("list", new JSONArray());
            case "getQuestionList":
                return new JSONObject().put("list", new JSONArray());
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- A. authentication

    private Object login(Map<String, String> p) throws Exception {
        String user = s(p, "username").replace(" ", "");
        String password = s(p, "password");
        if (user.isEmpty() || password.isEmpty()) throw fail(400, "请输入账号和密码");
        Acc a = byName(user);
        if (a == null) a = byMobile(user);
        if (a == null) throw fail(400, "账号不存在");
        if (a.password.isEmpty() || !a.password.equals(password)) throw fail(400, "账号或密码错误");
        okMsg = "登录成功";
        return signIn(a);
    }

    private Object register(Map<String, String> p) throws Exception {
        String user = s(p, "username");
        String password = s(p, "password");
        String mobile = s(p, "mobile");
        if (!user.matches(ACCOUNT_RULE)) throw fail(400, "账号须以字母开头，由6-15位字母和数字组成");
        if (!password.matches(ACCOUNT_RULE)) throw fail(400, "密码须以字母开头，由6-15位字母和数字组成");
        if (byName(user) != null) throw fail(400, "该账号已被注册");
        if (!mobile.isEmpty()) {
            if (byMobile(mobile) != null) throw fail(400, "该手机号已被绑定");
            checkCode(mobile, "register", s(p, "sms_code"));
        }
        Acc a = newAccount(user, password, mobile, p);
        okMsg = "注册成功";
        return accountData(a, "");
    }

    private String newUsername() {
        String name;
        do {
            name = "yc" + (1000000 + random.nextInt(9000000));
        } while (byName(name) != null);
        return name;
    }

    private Object phoneLogin(Map<String, String> p) throws Exception {
        String mobile = s(p, "mobile");
        if (!mobile.matches("\\d{11}")) throw fail(400, "手机号码格式不正确");
        checkCode(mobile, "login_phone", s(p, "sms_code"));
        Acc a = byMobile(mobile);
        if (a == null) {
            a = newAccount(newUsername(), "", mobile, p);
        }
        okMsg = "登录成功";
        return signIn(a);
    }

    private Object sendCode(Map<String, String> p) throws Exception {
        String mobile = s(p, "mobile");
        String type = s(p, "type");
        if (!mobile.matches("\\d{11}")) throw codeRefused("手机号码格式不正确");
        if ("forgetcode".equals(type) && byMobile(mobile) == null) throw codeRefused("该手机号未绑定账号");
        if (("bindMobile".equals(type) || "changeMobile".equals(type)) && byMobile(mobile) != null) {
            throw codeRefused("该手机号已被绑定");
        }
        if ("changeMobileFirst".equals(type)) {
            Acc a = byName(s(p, "username"));
            if (a == null || !mobile.equals(a.mobile)) throw codeRefused("手机号与当前账号不匹配");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(mobile + "|" + type, code);
        lastCodes.put(mobile, code);
        okMsg = "验证码已发送";
        return new JSONObject().put("status", 1).put("msg", "验证码已发送").put("verify", code);
    }

    private static Answer codeRefused(String msg) throws Exception {
        return new Answer(400, msg, new JSONObject().put("status", 0).put("msg", msg));
    }

    private Object forgetCode(Map<String, String> p) throws Exception {
        String mobile = s(p, "mobile");
        String code = s(p, "sms_code");
        if (byMobile(mobile) == null) throw fail(400, "该手机号未绑定账号");
        checkCode(mobile, "forgetcode", code);
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new String[]{mobile, code});
        return new JSONObject().put("token", ticket);
    }

    private Object forgetPasswordNew(Map<String, String> p) {
        String[] ticket = tickets.get(s(p, "token"));
        if (ticket == null || !ticket[0].equals(s(p, "mobile")) || !ticket[1].equals(s(p, "sms_code"))) {
            throw fail(400, "验证信息已失效，请重新获取验证码");
        }
        String password = s(p, "password");
        if (!password.matches(ACCOUNT_RULE)) throw fail(400, "密码须以字母开头，由6-15位字母和数字组成");
        byMobile(ticket[0]).password = password;
        tickets.remove(s(p, "token"));
        okMsg = "重置密码成功";
        return null;
    }

    private Object setPassword(Map<String, String> p) {
        Acc a = auth(p);
        String password = s(p, "password");
        if (!password.matches(ACCOUNT_RULE)) throw fail(400, "密码须以字母开头，由6-15位字母和数字组成");
        a.password = password;
        okMsg = "设置密码成功";
        return null;
    }

    // ---------------------------------------------------------------- B. secondary accounts

    private Object subList(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONArray list = new JSONArray();
        for (JSONObject sub : subsOf(a, p)) {
            list.put(new JSONObject(sub, SUB_KEYS).put("real_status", verified(a) ? 1 : 0));
        }
        return new JSONObject().put("subList", list).put("first_user_play", a.firstUserPlay);
    }

    private Object subCreate(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String nickname = s(p, "nickname");
        if (nickname.isEmpty() || nickname.length() > 12) throw fail(400, "小号昵称须为1-12个字符");
        int id = nextId++;
        JSONObject sub = new JSONObject().put("id", id).put("user_id", a.id).put("game_id", gameId(p))
                .put("nickname", nickname).put("old_nickname", "").put("uid", String.valueOf(80000000 + id))
                .put("status", 1).put("createtime", now()).put("is_transfer", 0).put("is_default", 0)
                .put("mac", s(p, "mac")).put("pi", "");
        subs.add(sub);
        okMsg = "创建小号成功";
        return new JSONObject().put("id", id).put("uid", sub.optString("uid")).put("nickname", nickname);
    }

    private Object subLogin(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject sub = find(subsOf(a, p), "uid", s(p, "uid"));
        if (sub == null) throw fail(400, "小号不存在");
        if (sub.optInt("status") != 1) throw fail(400, "当前小号不可用");
        if (serverOpenTime != null && !serverOpenTime.isEmpty()) {
            throw new Answer(2, "游戏暂未开服，敬请期待", new JSONObject().put("first_time", serverOpenTime));
        }
        if (realNameRequired && !verified(a)) throw fail(101, "根据国家相关规定，请先完成实名认证");
        if (isMinor(a)) throw fail(102, "根据国家防沉迷规定，未满18周岁的用户暂时无法进入游戏");
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject info = new JSONObject().put("id", sub.optInt("id")).put("game_id", sub.optInt("game_id"))
                .put("nickname", sub.optString("nickname")).put("uid", sub.optString("uid"))
                .put("user_play_token", token).put("idcard", a.idcard).put("realname", a.realname)
                .put("pi", "").put("real_status", verified(a) ? 1 : 0);
        okMsg = "登录成功";
        return new JSONObject().put("Info", info).put("visitors", 0).put("first_time", "");
    }

    private JSONObject ownSub(Acc a, Map<String, String> p) {
        JSONObject sub = find(subsOf(a, p), "id", s(p, "id"));
        if (sub == null) throw fail(400, "小号不存在");
        return sub;
    }

    private Object subDefault(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject sub = ownSub(a, p);
        boolean set = "1".equals(s(p, "is_all"));
        if (set) {
            for (JSONObject it : subsOf(a, p)) it.put("is_default", 0);
        }
        sub.put("is_default", set ? 1 : 0);
        okMsg = set ? "已设为默认小号" : "已取消默认小号";
        return null;
    }

    private Object subRename(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject sub = ownSub(a, p);
        String nickname = s(p, "nickname");
        if (nickname.isEmpty() || nickname.length() > 12) throw fail(400, "小号昵称须为1-12个字符");
        sub.put("old_nickname", sub.optString("nickname")).put("nickname", nickname).put("mac", s(p, "mac"));
        okMsg = "修改成功";
        return null;
    }

    private Object subDelete(Map<String, String> p) {
        Acc a = auth(p);
        JSONObject sub = ownSub(a, p);
        if (!String.valueOf(a.id).equals(s(p, "user_id"))) throw fail(400, "小号不属于当前账号");
        subs.remove(sub);
        okMsg = "删除成功";
        return null;
    }

    private Object roleReport(Map<String, String> p) {
        if (find(subsOf(auth(p), p), "uid", s(p, "uid")) == null) throw fail(400, "小号不存在");
        okMsg = "角色信息上报成功";
        return null;
    }

    // ---------------------------------------------------------------- C. account and profile

    private Object totals(Acc a) throws Exception {
        int cards = 0;
        for (JSONObject c : a.coupons) {
            if (c.optInt("status") == 0 && !couponExpired(c)) cards++;
        }
        return new JSONObject().put("money", money(a.money)).put("welfare", a.welfare.toPlainString())
                .put("cardtotal", cards).put("gifttotal", a.gifts.size());
    }

    private Object changeNickName(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String nickname = s(p, "nickname");
        if (nickname.isEmpty() || nickname.length() > 16) throw fail(400, "昵称长度不正确");
        a.nickname = nickname;
        okMsg = "修改昵称成功";
        return accountData(a, s(p, "token"));
    }

    private Object changePassword(Map<String, String> p) {
        Acc a = auth(p);
        String password = s(p, "new_password");
        if (!a.password.equals(s(p, "old_password"))) throw fail(400, "原密码错误");
        if (!password.equals(s(p, "new_again_password"))) throw fail(400, "两次输入的新密码不一致");
        if (!password.matches(ACCOUNT_RULE)) throw fail(400, "密码须以字母开头，由6-15位字母和数字组成");
        a.password = password;
        okMsg = "修改密码成功";
        return null;
    }

    private Object bindPhone(Map<String, String> p) {
        Acc a = auth(p);
        String mobile = s(p, "mobile");
        if (!a.mobile.isEmpty()) throw fail(400, "当前账号已绑定手机号");
        if (byMobile(mobile) != null) throw fail(400, "该手机号已被绑定");
        checkCode(mobile, "bindMobile", s(p, "sms_code"));
        a.mobile = mobile;
        okMsg = "绑定成功";
        return null;
    }

    private Object changeMobileFirst(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String mobile = s(p, "mobile");
        if (a.mobile.isEmpty() || !a.mobile.equals(mobile)) throw fail(400, "手机号与当前账号不匹配");
        checkCode(mobile, "changeMobileFirst", s(p, "sms_code"));
        a.mobileChecked = true;
        okMsg = "验证成功";
        return new JSONObject().put("status", 1);
    }

    private Object changeMobile(Map<String, String> p) {
        Acc a = auth(p);
        String mobile = s(p, "mobile");
        if (!a.mobileChecked) throw fail(400, "请先验证原手机号");
        if (byMobile(mobile) != null) throw fail(400, "该手机号已被绑定");
        checkCode(mobile, "changeMobile", s(p, "sms_code"));
        a.mobile = mobile;
        a.mobileChecked = false;
        okMsg = "换绑成功";
        return null;
    }

    private Object userVerified(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String idcard = s(p, "idcard").toUpperCase(Locale.ROOT);
        String realname = s(p, "realname");
        if (verified(a)) throw fail(400, "当前账号已实名认证");
        if (realname.isEmpty()) throw fail(400, "请输入真实姓名");
        if (!idcard.matches("(^\\d{15}$)|(^\\d{17}([0-9]|X)$)")) throw fail(400, "身份证号码格式不正确");
        a.realname = realname;
        a.idcard = idcard;
        JSONObject result = new JSONObject().put("realname", realname).put("idcard", idcard);
        if (isMinor(a)) throw new Answer(102, "根据国家防沉迷规定，未满18周岁的用户暂时无法进入游戏", result);
        okMsg = "实名认证成功";
        return result;
    }

    private Object uploadPortrait(Map<String, String> p) {
        Acc a = auth(p);
        if (s(p, "portrait").isEmpty()) throw fail(400, "头像地址不能为空");
        a.portrait = s(p, "portrait");
        okMsg = "修改头像成功";
        return null;
    }

    private Object upload(Map<String, String> p, Map<String, byte[]> upload) {
        auth(p);
        byte[] bytes = upload.get("file");
        if (bytes == null || bytes.length == 0) throw fail(400, "请选择图片");
        String original = s(p, "file.filename");
        String ext = original.lastIndexOf('.') >= 0 ? original.substring(original.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
        String name = "up" + (nextId++) + ext.replaceAll("[^.a-z0-9]", "");
        files.put(name, bytes);
        okMsg = "上传成功";
        return new JSONArray().put(host + "/files/" + name);
    }

    // ---------------------------------------------------------------- D. wallet

    private Object walletInfo(Acc a) throws Exception {
        return new JSONObject().put("money", money(a.money)).put("welfare", a.welfare.toPlainString())
                .put("is_activity", arr(obj(data, "wallet_recharge"), "configDataArr").length() > 0 ? 1 : 0);
    }

    private Object records(List<JSONObject> log, Map<String, String> p) throws Exception {
        String type = s(p, "type");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : log) {
            if (type.isEmpty() || "0".equals(type) || r.optString("type").equals(type)) list.add(r);
        }
        return page(list, p);
    }

    private void log(List<JSONObject> log, Acc a, int type, BigDecimal amount, String title) throws Exception {
        int id = nextId++;
        log.add(0, new JSONObject().put("id", id).put("amount", money(amount)).put("user_id", a.id)
                .put("type", String.valueOf(type)).put("transaction_money_records_type", title)
                .put("transaction_money_records_id", id).put("createtime", now()).put("title", title)
                .put("type_cate", String.valueOf(type)).put("type_name", type == 1 ? "收入" : "支出"));
    }

    private Object rechargeParking(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String paycode = s(p, "paycode");
        JSONObject conf = payConfig(paycode);
        if (conf == null || !conf.optBoolean("pay_status") || !(paycode.equals("alipay") || paycode.equals("wxpay"))) {
            throw fail(400, "支付方式暂不可用");
        }
        BigDecimal amount = amount(s(p, "amount"));
        // a tier chosen by its own amount gets its bonus; with recharge_type 0 (no activity) an amount of the player's own none
        JSONObject quick = obj(data, "wallet_recharge");
        boolean activity = !"0".equals(s(p, "recharge_type"));
        JSONObject item = activity ? find(arr(quick, "configDataArr"), "id", s(p, "recharge_id")) : null;
        if (item == null) item = find(arr(quick, "notActivity"), "id", s(p, "recharge_id"));
        boolean tier = item != null && new BigDecimal(item.optString("recharge")).compareTo(amount) == 0;
        if (activity && item == null) throw fail(400, "充值档位不存在");
        if (activity && !tier) throw fail(400, "充值金额与档位不符");
        BigDecimal give = tier ? new BigDecimal(item.optString("give", "0")) : BigDecimal.ZERO;
        JSONObject o = new JSONObject().put("ordernumber", orderNumber("WR")).put("kind", "wallet").put("user_id", a.id)
                .put("game_id", gameId(p)).put("goods_name", "平台币充值").put("orderamount", money(amount))
                .put("give", money(give)).put("status", 0).put("createtime", now()).put("cash", money(amount))
                .put("paycode", paycode).put("parts", new JSONArray());
        orders.add(o);
        return new JSONObject().put("paycode", paycode).put("from", payPage(o, amount, paycode));
    }

    // ---------------------------------------------------------------- E. coupons, gifts, welfare, rebates

    private Object welfareCount(Acc a) throws Exception {
        JSONObject gifts = obj(data, "gifts");
        int activities = arr(data, "activities").length(); // no call marks an activity read
        return new JSONObject().put("coupon_total", arr(data, "coupons").length()).put("coupon_already_total", a.coupons.size())
                .put("gift_total", arr(gifts, "recharge_gift").length() + arr(gifts, "free_gift").length())
                .put("gift_already_total", a.gifts.size()).put("ctivity_total", activities).put("act_bt_read", activities)
                .put("trading_total", arr(data, "trades").length());
    }

    private Object discountList(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONArray list = new JSONArray();
        if (pageOf(p) > 1) return list;
        for (JSONObject c : toList(arr(data, "coupons"))) {
            // amounts as "5.00": the list cuts the last three characters
            list.put(new JSONObject(c.toString()).put("is_receive", find(a.coupons, "coupon_id", c.optString("id")) != null ? 1 : 0)
                    .put("amount", money(new BigDecimal(c.optString("amount"))))
                    .put("threshold", money(new BigDecimal(c.optString("threshold")))));
        }
        return list;
    }

    private Object receiveCoupon(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject c = find(arr(data, "coupons"), "id", s(p, "coupon_id"));
        if (c == null) throw fail(400, "优惠券不存在");
        if (find(a.coupons, "coupon_id", c.optString("id")) != null) throw fail(400, "您已领取过该优惠券");
        if (c.optInt("stock") <= 0) throw fail(400, "优惠券已领完");
        if (couponExpired(c)) throw fail(400, "优惠券已过期");
        c.put("stock", c.optInt("stock") - 1);
        a.coupons.add(new JSONObject().put("id", nextId++).put("coupon_id", c.optInt("id")).put("name", c.optString("name"))
                .put("amount", c.optString("amount")).put("startfee", c.optString("threshold")).put("money", c.optString("amount"))
                .put("starttime", now()).put("endtime", c.optString("endtime")).put("closetime", c.optLong("closetime"))
                .put("range", c.optString("range")).put("expire", c.optString("expire")).put("reasons", "")
                .put("desc", "满" + c.optString("threshold") + "减" + c.optString("amount")).put("status", 0));
        okMsg = "领取成功";
        return null;
    }

    private static boolean couponExpired(JSONObject c) {
        long close = c.optLong("closetime");
        return close > 0 && close * 1000 < System.currentTimeMillis();
    }

    private Object myCouponNumber(Acc a) throws Exception {
        int unused = 0, used = 0, expired = 0;
        for (JSONObject c : a.coupons) {
            if (c.optInt("status") == 1) used++;
            else if (couponExpired(c)) expired++;
            else unused++;
        }
        return new JSONObject().put("not_total", unused).put("use_total", used).put("expire_total", expired);
    }

    private Object myCoupons(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String type = s(p, "type");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : a.coupons) {
            String t = c.optInt("status") == 1 ? "2" : couponExpired(c) ? "3" : "1";
            if (t.equals(type)) list.add(c);
        }
        return page(list, p);
    }

    private Object giftList(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject gifts = obj(data, "gifts");
        JSONObject result = new JSONObject();
        for (String key : new String[]{"recharge_gift", "free_gift"}) {
            JSONArray list = new JSONArray();
            for (JSONObject g : pageOf(p) > 1 ? new ArrayList<JSONObject>() : toList(arr(gifts, key))) {
                JSONObject mine = find(a.gifts, "id", g.optString("id"));
                JSONObject item = new JSONObject(g.toString()).put("gift_status", mine != null ? 1 : 0)
                        .put("key", mine != null ? mine.optString("key") : "");
                // what is left, as the list reads it: a percentage "NN%"
                if (g.has("surplus")) item.put("surplus", g.optInt("surplus") * 100 / Math.max(1, g.optInt("num")) + "%");
                list.put(item);
            }
            result.put(key, list);
        }
        return result;
    }

    private Object receiveGift(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject gifts = obj(data, "gifts");
        JSONObject g = find(arr(gifts, "recharge_gift"), "id", s(p, "gift_id"));
        boolean recharge = g != null;
        if (g == null) g = find(arr(gifts, "free_gift"), "id", s(p, "gift_id"));
        if (g == null) throw fail(400, "礼包不存在");
        if (find(a.gifts, "id", g.optString("id")) != null) throw fail(400, "您已领取过该礼包");
        if (g.has("surplus") && g.optInt("surplus") <= 0) throw fail(400, "礼包已领完");
        if (recharge && paidTotal(a, null, null).compareTo(new BigDecimal(g.optString("amount", "0"))) < 0) {
            throw fail(400, "充值金额未达到领取条件");
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 12; i++) key.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        if (g.has("surplus")) g.put("surplus", String.valueOf(g.optInt("surplus") - 1));
        a.gifts.add(new JSONObject().put("name", g.optString("name")).put("game_id", g.optInt("game_id"))
                .put("gamename", g.optString("game_name")).put("icon", g.optString("icon")).put("id", g.optInt("id"))
                .put("Instructions", g.optString("Instructions")).put("content", g.optString("content"))
                .put("starttime", g.optString("starttime")).put("endtime", g.optString("endtime")).put("key", key.toString()));
        okMsg = "领取成功";
        return key.toString();
    }

    private static boolean giftExpired(JSONObject g) {
        Date end = parseTime(g.optString("endtime"));
        return end != null && end.before(new Date());
    }

    private Object myGiftTotal(Acc a) throws Exception {
        int valid = 0, expired = 0;
        for (JSONObject g : a.gifts) {
            if (giftExpired(g)) expired++;
            else valid++;
        }
        return new JSONObject().put("not_total", valid).put("use_total", expired);
    }

    private Object myGifts(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        boolean expired = "1".equals(s(p, "type"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : a.gifts) {
            if (giftExpired(g) == expired) list.add(g);
        }
        return page(list, p);
    }

    private Object rechargeMoney(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        Date since = parseTime(s(p, "starttime"));
        if (since == null) throw fail(400, "请选择充值时间");
        return new JSONObject().put("money", money(paidTotal(a, s(p, "uid"), since)));
    }

    /** Paid game orders of an account (optionally one secondary account, paid since a date). */
    private BigDecimal paidTotal(Acc a, String uid, Date since) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JSONObject o : orders) {
            if (!"spend".equals(o.optString("kind")) || o.optInt("user_id") != a.id || o.optInt("status") != 1) continue;
            if (uid != null && !uid.equals(o.optString("uid"))) continue;
            Date paid = parseTime(o.optString("paytime"));
            if (since != null && paid != null && paid.before(since)) continue;
            sum = sum.add(new BigDecimal(o.optString("orderamount")));
        }
        return sum;
    }

    private Object submitRebate(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        if (find(subsOf(a, p), "uid", s(p, "uid")) == null) throw fail(400, "请选择充值小号");
        JSONObject act = find(arr(data, "activities"), "id", s(p, "bt_id"));
        if (act == null) throw fail(400, "返利活动不存在");
        if (s(p, "game_server").isEmpty() || s(p, "role_name").isEmpty() || s(p, "role_id").isEmpty()) {
            throw fail(400, "请完善区服和角色信息");
        }
        amount(s(p, "recharge_money"));
        JSONObject game = obj(data, "game");
        a.rebates.add(0, new JSONObject().put("id", nextId++).put("bt_ordernumber", orderNumber("BT"))
                .put("game_name", game.optString("game_name")).put("icon", game.optString("game_icon"))
                .put("createtime", now()).put("status", 0).put("is_read", 0).put("admin_remarks", "")
                .put("bt_id", act.optString("id")).put("title", act.optString("title")).put("uid", s(p, "uid"))
                .put("game_server", s(p, "game_server")).put("role_id", s(p, "role_id")).put("role_name", s(p, "role_name"))
                .put("recharge_money", s(p, "recharge_money")).put("remarks", s(p, "remarks")).put("starttime", s(p, "starttime")));
        okMsg = "申请已提交，请耐心等待审核";
        return null;
    }

    // ---------------------------------------------------------------- F. messages

    private Object messages(Acc a, String key, Map<String, String> p) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        int read = 0;
        for (JSONObject m : toList(arr(data, key))) {
            boolean isRead = a.read.contains(m.optString("id"));
            if (isRead) read++;
            list.add(new JSONObject().put("id", m.optInt("id")).put("title", m.optString("title"))
                    .put("description", m.optString("description")).put("createtime", m.optString("createtime"))
                    .put("is_read", isRead ? 1 : 0));
        }
        return ((JSONObject) page(list, p)).put("total", list.size()).put("read_total", read).put("reply_total", 0);
    }

    private Object comments(Acc a, Map<String, String> p) throws Exception {
        int read = 0, unreadReplies = 0;
        for (JSONObject o : a.opinions) {
            if (o.optInt("is_read") == 1) read++;
            else if (o.optInt("status") == 1) unreadReplies++;
        }
        return ((JSONObject) page(a.opinions, p)).put("total", a.opinions.size()).put("read_total", read)
                .put("reply_total", unreadReplies);
    }

    private Object messageDetail(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject m = find(arr(data, "notices"), "id", s(p, "article_id"));
        if (m == null) m = find(arr(data, "activity_messages"), "id", s(p, "article_id"));
        if (m == null) throw fail(400, "消息不存在");
        a.read.add(m.optString("id"));
        return new JSONObject().put("title", m.optString("title")).put("createtime", m.optString("createtime"))
                .put("content", m.optString("content"));
    }

    private Object commentDetail(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject o = find(a.opinions, "id", s(p, "opinion_id"));
        if (o == null) throw fail(400, "反馈不存在");
        o.put("is_read", 1);
        return new JSONObject().put("opinion", new JSONObject(o, new String[]{"message", "createtime", "replymessage", "replycreatetime"}));
    }

    // ---------------------------------------------------------------- G. customer service

    private Object questions(Map<String, String> p) throws Exception {
        auth(p);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : toList(arr(data, "questions"))) {
            if (q.optString("type_id").equals(s(p, "type_id"))) list.add(new JSONObject(q, new String[]{"id", "type_id", "title", "createtime"}));
        }
        return page(list, p);
    }

    private Object questionDetail(Map<String, String> p) throws Exception {
        auth(p);
        JSONObject q = find(arr(data, "questions"), "id", s(p, "question_id"));
        if (q == null) throw fail(400, "问题不存在");
        return new JSONObject(q, new String[]{"title", "createtime", "content"});
    }

    private Object subOpinion(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        String message = s(p, "message");
        if (message.isEmpty()) throw fail(400, "请输入想反馈的问题");
        String reply = data.optString("feedback_reply");
        a.opinions.add(0, new JSONObject().put("id", nextId++).put("message", message).put("createtime", now())
                .put("replymessage", reply).put("replycreatetime", reply.isEmpty() ? "" : now())
                .put("status", reply.isEmpty() ? 0 : 1).put("is_read", 0));
        okMsg = "反馈成功";
        return null;
    }

    // ---------------------------------------------------------------- H. orders and rebate records

    private JSONObject ownOrder(Acc a, String number) {
        JSONObject o = find(orders, "ordernumber", number);
        if (o == null || o.optInt("user_id") != a.id) throw fail(400, "订单不存在");
        return o;
    }

    private Object spendOrders(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        List<JSONObject> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (!"spend".equals(o.optString("kind")) || o.optInt("user_id") != a.id) continue;
            if (!s(p, "user_play").isEmpty() && !s(p, "user_play").equals(o.optString("uid"))) continue;
            list.add(new JSONObject(o, new String[]{"ordernumber", "createtime", "goods_name", "status", "orderamount"}));
        }
        return page(list, p);
    }

    private Object spendOrderDetail(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject o = ownOrder(a, s(p, "ordernumber"));
        JSONObject info = new JSONObject(o, new String[]{"ordernumber", "orderamount", "status", "createtime", "nickname"})
                .put("game_name", obj(data, "game").optString("game_name")).put("payamount", o.optString("payamount", "0.00"))
                .put("order_goods", new JSONArray().put(new JSONObject().put("name", o.optString("goods_name")).put("details", o.optString("goods_desc"))))
                .put("order_pay_logs", arr(o, "pay_logs"));
        return new JSONObject().put("orderInfo", info);
    }

    private Object cancelOrder(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject o = ownOrder(a, s(p, "ordernumber"));
        if (o.optInt("status") != 0) {
            okMsg = "该订单无法取消";
            return new JSONObject().put("status", 0);
        }
        o.put("status", 4);
        okMsg = "订单取消成功";
        return new JSONObject().put("status", 1);
    }

    private Object rebateRead(Map<String, String> p) throws Exception {
        JSONObject r = find(auth(p).rebates, "id", s(p, "id"));
        if (r == null) throw fail(400, "记录不存在");
        r.put("is_read", 1);
        return null;
    }

    // ---------------------------------------------------------------- I. recharge / pay

    private JSONObject payConfig(String code) {
        JSONObject methods = obj(data, "pay_methods");
        JSONObject found = find(arr(methods, "payList"), "pay_code", code);
        return found != null ? found : find(arr(methods, "payListExtend"), "pay_code", code);
    }

    private Object createOrder(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject sub = find(subsOf(a, p), "uid", s(p, "uid"));
        if (sub == null) throw fail(400, "请先登录小号");
        BigDecimal amount = amount(s(p, "orderamount"));
        String cpNumber = s(p, "cpnumber");
        JSONObject o = null;
        for (JSONObject it : orders) {
            if (!cpNumber.isEmpty() && cpNumber.equals(it.optString("cpnumber")) && it.optInt("user_id") == a.id
                    && it.optInt("game_id") == gameId(p)) o = it;
        }
        if (o != null && o.optInt("status") == 1) throw fail(400, "该订单已支付");
        if (o == null || o.optInt("status") != 0) {
            o = new JSONObject().put("ordernumber", orderNumber("SP")).put("kind", "spend").put("user_id", a.id)
                    .put("game_id", gameId(p)).put("uid", sub.optString("uid")).put("nickname", sub.optString("nickname"))
                    .put("cpnumber", cpNumber).put("goods_name", s(p, "goods_name")).put("goods_desc", s(p, "goods_desc"))
                    .put("orderamount", money(amount)).put("status", 0).put("createtime", now());
            orders.add(o);
        }
        JSONObject methods = obj(data, "pay_methods");
        return new JSONObject().put("game_icon", obj(data, "game").optString("game_icon")).put("ordernumber", o.optString("ordernumber"))
                .put("money_plain", money(a.money)).put("money", money(a.money)).put("money_sum", money(a.money))
                .put("balance", money(a.money)).put("welfare", a.welfare.toPlainString()).put("give_money", "0.00")
                .put("welfare_exchange", data.optString("welfare_exchange", "100"))
                .put("moneypay_event_value", data.optString("moneypay_event_value", "1"))
                .put("promote_monery", money(a.promoteMoney)).put("app_discount", obj(data, "app_discount"))
                .put("payList", arr(methods, "payList")).put("payListExtend", arr(methods, "payListExtend"));
    }

    private Object availableCoupons(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        BigDecimal amount = amount(s(p, "orderamount"));
        JSONArray list = new JSONArray();
        for (JSONObject c : a.coupons) {
            if (c.optInt("status") == 0 && !couponExpired(c) && new BigDecimal(c.optString("startfee", "0")).compareTo(amount) <= 0) {
                list.put(new JSONObject(c, new String[]{"id", "coupon_id", "amount", "startfee", "starttime", "endtime",
                        "reasons", "range", "expire", "money", "name", "desc"})
                        .put("amount", money(new BigDecimal(c.optString("amount"))))
                        .put("startfee", money(new BigDecimal(c.optString("startfee", "0")))));
            }
        }
        return new JSONObject().put("total", list.length()).put("list", list);
    }

    /** Checks the methods the player chose; balances are only taken when the order is settled. */
    private Object payOrder(Map<String, String> p) throws Exception {
        Acc a = auth(p);
        JSONObject o = ownOrder(a, s(p, "ordernumber"));
        if (o.optInt("status") == 1) throw fail(400, "该订单已支付");
        if (o.optInt("status") == 4) throw fail(400, "该订单已关闭");
        BigDecimal orderAmount = new BigDecimal(o.optString("orderamount"));
        JSONArray chosen = new JSONArray(s(p, "payList").isEmpty() ? "[]" : s(p, "payList"));
        JSONArray parts = new JSONArray();
        BigDecimal covered = BigDecimal.ZERO, cash = BigDecimal.ZERO;
        String cashCode = "";
        boolean event = false;
        for (JSONObject part : toList(chosen)) {
            String code = part.optString("pay_code");
            BigDecimal amt = part.optString("pay_amount").isEmpty() ? BigDecimal.ZERO : new BigDecimal(part.optString("pay_amount"));
            JSONObject conf = payConfig(code);
            if ("moneypay_event".equals(code)) {
                if (conf == null || !conf.optBoolean("pay_status")) throw fail(408, "充值活动已结束");
                event = true;
                continue;
            }
            if (amt.signum() < 0) throw fail(400, "支付金额有误");
            if (amt.signum() == 0) continue;
            if (!"promotemoney_pay".equals(code) && (conf == null || !conf.optBoolean("pay_status"))) throw fail(400, "支付方式暂不可用");
            if ("wxpay".equals(code) || "alipay".equals(code)) {
                cash = amt;
                cashCode = code;
                continue;
            }
            covered = covered.add(amt);
            parts.put(part);
        }
        o.put("parts", parts);
        checkParts(a, o);
        BigDecimal tolerance = new BigDecimal("0.01");
        if (covered.compareTo(orderAmount.add(tolerance)) > 0) throw fail(400, "抵扣金额超出订单金额");
        if (!event && covered.add(cash).add(tolerance).compareTo(orderAmount) < 0) throw fail(400, "支付金额不足");
        if (cash.signum() > 0) {
            o.put("cash", money(cash)).put("paycode", cashCode);
            okMsg = "请完成支付";
            return new JSONArray().put(new JSONObject().put("name", cashCode).put("result", payPage(o, cash, cashCode)));
        }
        o.put("cash", "0.00").put("paycode", "");
        settle(o);
        okMsg = "支付成功";
        return new JSONArray();
    }

    /** Each non-cash part must still be covered by what the account holds. */
    private void checkParts(Acc a, JSONObject o) {
        BigDecimal exchange = new BigDecimal(data.optString("welfare_exchange", "100"));
        for (JSONObject part : toList(o.optJSONArray("parts"))) {
            String code = part.optString("pay_code");
            BigDecimal amt = new BigDecimal(part.optString("pay_amount"));
            if ("couponpay".equals(code)) {
                JSONObject c = find(a.coupons, "id", part.optString("pay_extend_id"));
                if (c == null || c.optInt("status") != 0 || couponExpired(c)
                        || new BigDecimal(c.optString("amount")).compareTo(amt) != 0
                        || new BigDecimal(c.optString("startfee", "0")).compareTo(new BigDecimal(o.optString("orderamount"))) > 0) {
                    throw fail(400, "优惠券不可用");
                }
            } else if ("welfarepay".equals(code) && amt.multiply(exchange).compareTo(a.welfare) > 0) {
                throw fail(400, "福利币余额不足");
            } else if ("moneypay".equals(code) && amt.compareTo(a.money) > 0) {
                throw fail(400, "平台币余额不足");
            } else if ("promotemoney_pay".equals(code) && amt.compareTo(a.promoteMoney) > 0) {
                throw fail(400, "转移平台币余额不足");
            }
        }
    }

    /** Marks an order paid: takes the balances chosen for it, or credits a wallet top-up. */
    private void settle(JSONObject o) throws Exception {
        Acc a = null;
        for (Acc it : accounts) {
            if (it.id == o.optInt("user_id")) a = it;
        }
        BigDecimal cash = new BigDecimal(o.optString("cash", o.optString("orderamount")));
        JSONArray logs = new JSONArray();
        if ("wallet".equals(o.optString("kind"))) {
            BigDecimal credit = new BigDecimal(o.optString("orderamount")).add(new BigDecimal(o.optString("give", "0")));
            a.money = a.money.add(credit);
            log(a.moneyLog, a, 1, credit, "平台币充值");
        } else {
            checkParts(a, o);
            BigDecimal exchange = new BigDecimal(data.optString("welfare_exchange", "100"));
            for (JSONObject part : toList(o.optJSONArray("parts"))) {
                String code = part.optString("pay_code");
                BigDecimal amt = new BigDecimal(part.optString("pay_amount"));
                if ("couponpay".equals(code)) {
                    find(a.coupons, "id", part.optString("pay_extend_id")).put("status", 1);
                } else if ("welfarepay".equals(code)) {
                    a.welfare = a.welfare.subtract(amt.multiply(exchange));
                    log(a.welfareLog, a, 2, amt.multiply(exchange), "购买" + o.optString("goods_name"));
                } else if ("moneypay".equals(code)) {
                    a.money = a.money.subtract(amt);
                    log(a.moneyLog, a, 2, amt, "购买" + o.optString("goods_name"));
                } else if ("promotemoney_pay".equals(code)) {
                    a.promoteMoney = a.promoteMoney.subtract(amt);
                }
                logs.put(payLog(o, code, amt));
            }
        }
        if (cash.signum() > 0) {
            String paycode = o.optString("paycode").isEmpty() ? "alipay" : o.optString("paycode");
            logs.put(payLog(o, paycode, cash));
        }
        o.put("status", 1).put("paytime", now()).put("payamount", money(cash)).put("pay_logs", logs);
    }

    private JSONObject payLog(JSONObject o, String code, BigDecimal amount) throws Exception {
        JSONObject conf = payConfig(code);
        return new JSONObject().put("paycodename", conf != null ? conf.optString("pay_code_name") : code)
                .put("amount", money(amount)).put("paynumber", "T" + o.optString("ordernumber") + (nextId++))
                .put("status", 1).put("createtime", now());
    }

    private String payPage(JSONObject o, BigDecimal amount, String code) {
        String app = "wxpay".equals(code) ? "微信" : "支付宝";
        String name = app + "支付";
        String goods = o.optString("goods_name").replaceAll("[<>&%#\"]", "");
        return "<head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>" + name + "</h3>"
                + "<p>订单号：" + o.optString("ordernumber") + "</p><p>商品：" + goods + "</p>"
                + "<p>应付金额：" + money(amount) + " 元</p><p>请在" + app + "中完成支付，到账以服务端结果为准。</p></body>";
    }

    // ---------------------------------------------------------------- J. notice

    private Object gameNotice() throws Exception {
        JSONObject notice = obj(data, "game_notice");
        if (notice.optString("href").isEmpty()) {
            throw new Answer(0, "暂无公告", new JSONObject().put("if_fracture", ifFracture));
        }
        return new JSONObject().put("href", notice.optString("href")).put("title", notice.optString("title"))
                .put("content", notice.optString("content")).put("if_fracture", ifFracture);
    }

    /** is_update 1 when the posted version is lower than the data file's newest one. */
    private JSONObject update(String version) throws Exception {
        JSONObject update = obj(data, "update");
        boolean older = ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(update.getString("version"))) < 0;
        return new JSONObject().put("is_update", older ? 1 : 0).put("download", update.optString("download"));
    }

    // ---------------------------------------------------------------- accounts, codes, helpers

    private Acc newAccount(String username, String password, String mobile, Map<String, String> p) throws Exception {
        Acc a = new Acc();
        a.id = 10001 + accounts.size();
        a.username = username;
        a.password = password;
        a.mobile = mobile;
        a.nickname = username;
        a.promoteId = s(p, "promote_id");
        a.portrait = data.optString("default_portrait");
        JSONObject wallet = obj(data, "wallet");
        a.money = new BigDecimal(wallet.optString("money", "0"));
        a.welfare = new BigDecimal(wallet.optString("welfare", "0"));
        a.promoteMoney = new BigDecimal(wallet.optString("promote_money", "0"));
        // a new account's history as the data file gives it (wallet and welfare records, coupons and gifts held, rebate applications)
        JSONObject history = obj(data, "account_history");
        for (JSONObject r : toList(arr(history, "money_log"))) a.moneyLog.add(new JSONObject(r.toString()).put("user_id", a.id));
        for (JSONObject r : toList(arr(history, "welfare_log"))) a.welfareLog.add(new JSONObject(r.toString()).put("user_id", a.id));
        for (JSONObject r : toList(arr(history, "coupons"))) a.coupons.add(new JSONObject(r.toString()));
        for (JSONObject r : toList(arr(history, "gifts"))) a.gifts.add(new JSONObject(r.toString()));
        for (JSONObject r : toList(arr(history, "apply_records"))) a.rebates.add(new JSONObject(r.toString()));
        accounts.add(a);
        return a;
    }

    private Object signIn(Acc a) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return accountData(a, token);
    }

    private JSONObject accountData(Acc a, String token) throws Exception {
        JSONObject info = new JSONObject().put("id", a.id).put("username", a.username).put("email", "")
                .put("mobile", a.mobile).put("score", 0).put("token", token).put("nickname", a.nickname)
                .put("idcard", a.idcard).put("realname", a.realname).put("portrait", a.portrait)
                .put("promote_id", Integer.parseInt(a.promoteId.matches("\\d{1,9}") ? a.promoteId : "0"))
                .put("expires_in", 7 * 24 * 3600).put("has_password", a.password.isEmpty() ? 0 : 1);
        return new JSONObject().put("userInfo", info).put("is_password", a.password.isEmpty() ? 1 : 0).put("visitors", 0);
    }

    private Acc auth(Map<String, String> p) {
        Acc a = tokens.get(s(p, "token"));
        if (a == null) throw fail(1001, "登录已失效，请重新登录");
        return a;
    }

    private void checkCode(String mobile, String type, String code) {
        String sent = codes.get(mobile + "|" + type);
        if (sent == null || code.isEmpty() || !sent.equals(code)) throw fail(400, "验证码错误");
        codes.remove(mobile + "|" + type);
    }

    private Acc byName(String username) {
        for (Acc a : accounts) {
            if (a.username.equals(username)) return a;
        }
        return null;
    }

    private Acc byMobile(String mobile) {
        for (Acc a : accounts) {
            if (!mobile.isEmpty() && a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    private static boolean verified(Acc a) {
        return !a.realname.isEmpty() && !a.idcard.isEmpty();
    }

    /** The minor setting, or an identity card whose birth date is less than 18 years ago. */
    private boolean isMinor(Acc a) {
        if (minor) return true;
        String birth = a.idcard.length() == 18 ? a.idcard.substring(6, 14) : a.idcard.length() == 15 ? "19" + a.idcard.substring(6, 12) : "";
        try {
            Calendar adult = Calendar.getInstance();
            adult.setTime(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(birth));
            adult.add(Calendar.YEAR, 18);
            return adult.getTime().after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private List<JSONObject> subsOf(Acc a, Map<String, String> p) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject sub : subs) {
            if (sub.optInt("user_id") == a.id && sub.optInt("game_id") == gameId(p)) list.add(sub);
        }
        return list;
    }

    private static int gameId(Map<String, String> p) {
        String id = s(p, "game_id");
        return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static BigDecimal amount(String text) {
        try {
            BigDecimal v = new BigDecimal(text);
            if (v.signum() > 0) return v;
        } catch (NumberFormatException ignored) {
        }
        throw fail(400, "金额有误");
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private String orderNumber(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + (1000 + nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static Date parseTime(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static int pageOf(Map<String, String> p) {
        String page = s(p, "page");
        return page.matches("\\d{1,6}") && Integer.parseInt(page) > 0 ? Integer.parseInt(page) : 1;
    }

    private static Object page(List<JSONObject> all, Map<String, String> p) throws Exception {
        JSONArray list = new JSONArray();
        int from = (pageOf(p) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) list.put(all.get(i));
        return new JSONObject().put("list", list);
    }

    private static JSONObject obj(JSONObject o, String key) {
        JSONObject v = o.optJSONObject(key);
        return v != null ? v : new JSONObject();
    }

    private static JSONArray arr(JSONObject o, String key) {
        JSONArray v = o.optJSONArray(key);
        return v != null ? v : new JSONArray();
    }

    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        return find(toList(array), key, value);
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject it : list) {
            if (it.optString(key).equals(value)) return it;
        }
        return null;
    }
}
