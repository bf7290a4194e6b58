// Part of the stand-in server (stands in for the app's billing API, which answers unpaid): pay packs, pay orders, pay status.
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.StandInServer.*;

public final class Payments {
    final StandInServer s;

    Payments(StandInServer s) { this.s = s; }

    public static void register(StandInServer s) {
        Payments x = new Payments(s);
        JsonObject c = s.obj("config");
        s.on("listapi.php:getPayList", r -> ok("data", s.arr("payList"), "wxpay_str", c.get("wxpay_str"), "alipay_str", c.get("alipay_str"), "qqpay_str", c.get("qqpay_str")));
        s.on("pay/payapi.php:h5", r -> {
            Object o = x.order(r);
            return "<html><head><meta charset=\"utf-8\"></head><body><p>" + (o instanceof Order ? "订单 " + ((Order) o).order_id + "，¥" + ((Order) o).rmb
                    + "，" + ((Order) o).type + "：等待支付" : "无法发起支付：" + ((Map<?, ?>) o).get("content")) + "</p></body></html>";
        });
        s.on("pay/payapi.php:get_order", r -> { Object o = x.order(r); return o instanceof Order ? ok("order_id", ((Order) o).order_id) : o; });
        s.on("myuser.php:getPayStatus", x::status);
    }

    /** An unpaid order for type, money (yuan), nlb (new-user pack), attr (ADD_DAILI: the agent fee); else a failure. */
    Object order(Req r) {
        User u = r.userOrNull();
        String type = r.p("type");
        if (u == null) return fail(1001, "登录已失效，请重新登录");
        if (!type.matches("wxpay|alipay|qqpay") || num(s.obj("config").getAsJsonObject(type + "_str"), "status") == 0) return fail(8202, "该支付方式暂不可用");
        Order o = new Order();
        o.userid = u.userid; o.type = type; o.order_id = "P" + now() + (1000 + s.orders.size());
        try { o.rmb = (int) Math.round(Double.parseDouble(r.p("money"))); } catch (Exception e) { return fail(8203, "金额错误"); }
        JsonObject pack = null;
        if (r.p("attr").equals("ADD_DAILI")) {
            if (u.daili == 1 || o.rmb != s.num("agent.price")) return fail(8204, "你已经是代理了或金额错误");
            o.agentFee = true;
        } else if (r.p("nlb").equals("1")) {
            if (u.issc == 1 || o.rmb != s.num("config.new_regs.rmb")) return fail(8205, "新用户礼包仅限首次赞助");
            pack = s.obj("config").getAsJsonObject("new_regs");
            o.nlb = true;
        } else {
            for (JsonElement e : s.arr("payList")) if (num(e.getAsJsonObject(), "rmb") == o.rmb) pack = e.getAsJsonObject();
            if (pack == null) return fail(8206, "没有该金额的赞助项目");
        }
        if (pack != null) { o.money = num(pack, "money"); o.extra_money = num(pack, "extra_money"); o.top_num = num(pack, "top_num"); }
        s.orders.put(o.order_id, o);
        return o;
    }

    /** Reports the caller's paid, unreported orders: credits energy (and as much VIP experience) and top cards, makes agents, pays the agents above. */
    Object status(Req r) {
        User u = r.user();
        int num = 0, n = 0; boolean nlb = false;
        for (Order o : s.orders.values()) {
            if (o.userid != u.userid || !o.paid || o.reported) continue;
            o.reported = true; n++; u.issc = 1; u.top_num += o.top_num; num += o.money + o.extra_money;
            nlb |= o.nlb;
            if (o.agentFee) u.daili = 1;
            if (o.money + o.extra_money > 0) s.credit(u, o.money + o.extra_money, "赞助到账", "订单 " + o.order_id + "，¥" + o.rmb);
            u.svip_exp += o.money + o.extra_money;
            s.agent.paid(u, o.rmb);
        }
        if (n == 0) return fail(8207, "暂无到账的赞助");
        return ok("nlb", nlb, "num", num);
    }
}
