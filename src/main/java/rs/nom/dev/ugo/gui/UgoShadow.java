/*
 * Runs a headless HTTP server that lets remote clients drive a point-of-sale register. The
 * constructor sets SSL system properties and opens a database connection on its own thread. It
 * exits when the global allorder flag is off; otherwise it builds a Kasa and a UgoDesktopView,
 * serializes each group's visible products into JSON once, and starts the server. Each POST body
 * is JSON with "action", a "user" passkey and "data": RequestHandler checks the passkey, routes
 * the action to a method that changes the selected table through the shared Kasa, and answers with
 * JSON. The constructor then blocks inside initServer while the server runs.
 */
package rs.nom.dev.ugo.gui;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.javalite.activejdbc.Base;
import org.jdesktop.application.SingleFrameApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.nom.dev.ugo.Kasa;
import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.models.ControlNs;
import rs.nom.dev.ugo.models.NacinPripreme;
import rs.nom.dev.ugo.models.PaymentType;
import rs.nom.dev.ugo.models.Product;
import rs.nom.dev.ugo.models.ProductPrilog;
import rs.nom.dev.ugo.models.SaleItem;
import rs.nom.dev.ugo.models.Setting;
import rs.nom.dev.ugo.models.Slijed;
import rs.nom.dev.ugo.models.User;
import rs.nom.dev.ugo.services.DBConnectionPool;
import rs.nom.dev.ugo.umodels.UProductGroup;
import rs.nom.dev.ugo.umodels.UTable;
import rs.nom.dev.ugo.util.Language;

public class UgoShadow {

    /**
     * Public so the shutdown hook registered in initServer can stop it.
     */
    public HttpServer server;
    /**
     * The default is replaced by the constructor argument before the server is built.
     */
    private int port = 3644;
    private Kasa k;
    private UgoDesktopView u;
    /**
     * Filled once by initProducts and handed by reference to RequestHandler, so getInit always
     * serves the product list as it stood at startup.
     */
    private JSONArray productGroups = new JSONArray();

    public UgoShadow(int p, Kasa kasa, UgoDesktopView udv) {
        System.out.println("SHADOW MODE");
        System.setProperty("application.offline", "no");
        System.setProperty("application.silent", "yes");

        // When certificate.use_original is true, an SSL context initialised with null key and
        // trust managers (so the JVM defaults apply) becomes the default HttpsURLConnection
        // factory, and any setup failure is swallowed. Otherwise the JVM key and trust stores are
        // pointed at fiskal.jks through system properties, and the legacy JSSE provider is
        // registered.
        if (UgoConfig.readBool("certificate.use_original")) {
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
            }
        } else {
            System.setProperty("javax.net.ssl.trustStore", "fiskal.jks");
            System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.keyStore", "fiskal.jks");
            System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            Security.addProvider(new Provider());
        }

        // ActiveJDBC binds the connection to the current thread, so it must be open before the
        // model finders and global reads below; if it cannot be opened the process ends with
        // status 1.
        try {
            Base.open(DBConnectionPool.INSTANCE.connectionPool);
            Base.connection().setAutoCommit(true);

        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        UgoConfig.loadGlobals();
        // A disabled allorder feature ends the process with status 0, before any server is
        // created.
        if (!UgoConfig.readBoolGlobal("general.allorder_enabled")) {
            System.exit(0);
        }

        port = p;
        // kasa.broj must parse as an integer; a NumberFormatException here is not caught and
        // leaves the constructor.
        k = new Kasa(Integer.parseInt(UgoConfig.read("kasa.broj")));
        // Starts with the user having the highest user_level_id; every authenticated request later
        // replaces it through kasa.setUser.
        User user = User.findFirst("ORDER BY user_level_id DESC");
        k.setUser(user);
        // The view gets an anonymous application whose startup throws if called; here the view
        // serves the product comparator, prodaj and the orders table model.
        u = new UgoDesktopView(new SingleFrameApplication() {
            @Override
            protected void startup() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        }, k, "NikojN");

        // initProducts must run before initServer because the handler receives productGroups when
        // it is built; a failure in either is only printed, and the constructor then returns.
        try {
            initProducts();
            initServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each group, clearProducts followed by getProducts refills the group's list, which is
     * then sorted with the view's comparator using the global product.sort setting. Only products
     * with is_visible set are kept. Each group becomes {"id", "naziv" (trimmed name), "products"}.
     */
    private void initProducts() throws JSONException {
        for (UProductGroup group : k.allProductGroups.values()) {

            JSONObject pGroup = new JSONObject();

            pGroup.put("id", group.model.getId());
            pGroup.put("naziv", group.model.getString("name").trim());
            JSONArray productsArr = new JSONArray();

            group.clearProducts();
            List<Product> products = group.getProducts();
            Collections.sort(products, u.new ProductComparator(UgoConfig.readGlobal("product.sort")));

            for (Product pp : products) {
                if (pp.getBoolean("is_visible")) {
                    productsArr.put(new JSONObject(pp.toMap()));
                }
            }

            pGroup.put("products", productsArr);
            productGroups.put(pGroup);
        }

    }

    /**
     * Sockets time out after 15 seconds of read inactivity, and the single handler registered for
     * "*" serves every path.
     */
    private void initServer() {
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(15000).setTcpNoDelay(true)
                .build();

        this.server = ServerBootstrap.bootstrap().setListenerPort(port)
                .setServerInfo("Test/1.1").setSocketConfig(socketConfig)
                .registerHandler("*", new RequestHandler(productGroups, k, u, System.out)).create();

        // On JVM exit the server gets up to five seconds to finish active requests.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("Shutting down SHADOW Client");
                server.shutdown(5, TimeUnit.SECONDS);
            }
        });

        try {
            System.out.println("Trying to start server");
            server.start();
            System.out.println("Server started, listening at: " + port);

            // Blocks the calling thread, which is the constructor's, for practically unlimited
            // time; the following message prints only after the server terminates or the wait is
            // interrupted.
            server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            System.out.println("Awaiting termination");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // The null register and view are never used, since the constructor builds its own Kasa and
        // UgoDesktopView.
        new UgoShadow(3644, null, null);
    }

    /**
     * All actions work on the one Kasa shared with the outer class; each action first calls
     * selectTable, so the selected table is per-request state held in a shared object.
     */
    class RequestHandler implements HttpRequestHandler {

        private JSONArray productGroups;
        private UgoDesktopView udv;
        private Kasa kasa;
        private PrintStream ps;

        public RequestHandler(JSONArray productGroups, Kasa k, UgoDesktopView ugoDV, PrintStream ps) {
            this.productGroups = productGroups;
            this.kasa = k;
            this.udv = ugoDV;
            this.ps = ps;
        }

        /**
         * data comes from optJSONObject and is null when the request has no "data" object; an
         * action that reads it then throws, and handle answers 400. getInit and getStolovi ignore
         * data, and unknown actions as well as prebaciStavka answer "{}".
         */
        private String route(String action, JSONObject data) throws Exception {

            switch (action) {
                case "LoginAction":
                    return loginAction(data);
                case "getInit":
                    return getInit();
                case "getStolovi":
                    return getStolovi();
                case "getTable":
                    return getTable(data.getInt("table_id"));
                case "getPrilozi":
                    return getPrilozi(data);
                case "kolicinaPlusAction":
                    return kolicinaPlusAction(data);
                case "KolicinaMinusAction":
                    return kolicinaMinusAction(data);
                case "productAction":
                    return productAction(data);
                case "brisiStavka":
                    return brisiStavka(data);
                case "setKolicina":
                    return setKolicina(data);
                case "setKomentar":
                    return setKomentar(data);
                case "setPopust":
                    return setPopust(data);
                case "detaljiAction":
                    return detaljiAction(data);

                case "RacunAction":
                    racunAction(data);
                    return "{}";
                case "NNAction":
                    NNAction(data);
                    return "{}";
                case "NSAction":
                    NSAction(data);
                    return "{}";
                case "prebaciStavka":
                    prebaciStavka(data);
                    break;
            }
            return "{}";
        }

        /**
         * optInt yields 0 for a missing or zero id, and 0 is stored as null, so {"prilog_id":0} or
         * an absent prilog_id clears the side dish. slijed_id and komentar are required, since
         * getInt and getString throw when they are absent. The refresh after the commit reloads
         * the row, so the returned map shows the stored values.
         */
        private String detaljiAction(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));
            SaleItem saleItem = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));

            saleItem.setInteger("slijed", data.getInt("slijed_id"));
            saleItem.setInteger("nacin_pripreme_id", data.optInt("nacin_pripreme_id") == 0 ? null : data.getInt("nacin_pripreme_id"));
            saleItem.setInteger("prilog_id", data.optInt("prilog_id") == 0 ? null : data.getInt("prilog_id"));
            saleItem.setString("comment", data.getString("komentar"));

            saleItem.saveIt();
            Base.commitTransaction();

            saleItem.refresh();
            kasa.notifyObservers(kasa.selectedTable);

            return (new JSONObject(saleItem.toMap())).toString();

        }

        /**
         * The prilog ids are joined into an SQL IN list, and the product query runs only when at
         * least one link exists, so an empty "IN ()" is never sent. If several links are marked
         * default, the last one in the list wins; "default" is omitted when none is.
         */
        private String getPrilozi(JSONObject data) throws Exception {
            List<ProductPrilog> productPrilozi = ProductPrilog.find("product_id=?", data.getInt("product_id"));
            JSONArray arr = new JSONArray();
            ProductPrilog prilogDefault = null;

            List<Integer> tmpListIDs = new ArrayList<Integer>();
            List<Product> prilozi = new ArrayList<Product>();
            if (productPrilozi.size() > 0) {

                for (ProductPrilog pp : productPrilozi) {
                    tmpListIDs.add(pp.getInteger("prilog_id"));
                    if (pp.getBoolean("is_default")) {
                        prilogDefault = pp;
                    }
                }
                prilozi = Product.where("id IN (" + StringUtils.join(tmpListIDs, ",") + ")");
                for (Product prilog : prilozi) {
                    arr.put(prilog.toMap());
                }
            }

            JSONObject jo = new JSONObject();
            jo.put("prilozi", arr);
            if (prilogDefault != null) {
                jo.put("default", prilogDefault.getInteger("prilog_id"));
            }

            return jo.toString();
        }

        /**
         * Bundles everything a client needs once at start: the cached product groups plus fresh
         * lookups of preparation methods, payment types, course sequences and three settings.
         */
        private String getInit() throws Exception {
            JSONObject jo = new JSONObject();
            jo.put("product_groups", productGroups);
            jo.put("nacine_pripreme", getNacinePripreme());
            jo.put("payment_types", getPaymentTypes());
            jo.put("slijedovi", getSlijedovi());
            jo.put("settings", getSettings());
            return jo.toString();
        }

        /**
         * Only the three named settings are returned, keyed by name with string values; a setting
         * missing from the table is simply absent.
         */
        private JSONObject getSettings() throws Exception {
            JSONObject ret = new JSONObject();
            List<Setting> settings = Setting.find("name IN ('general.allorder_izdaje_racun', 'general.allorder_izdaje_ns', 'general.razdvoji_ns')");
            for (Setting s : settings) {
                ret.put(s.getString("name"), s.getString("value"));
            }
            return ret;
        }

        private JSONArray getSlijedovi() throws Exception {
            List<Slijed> slijedovi = Slijed.findAll();
            JSONArray arr = new JSONArray();
            for (Slijed s : slijedovi) {
                arr.put(s.toMap());
            }
            return arr;
        }

        private JSONArray getNacinePripreme() throws Exception {
            List<NacinPripreme> nacinePripreme = NacinPripreme.findAll();
            JSONArray arr = new JSONArray();
            for (NacinPripreme np : nacinePripreme) {
                arr.put(np.toMap());
            }
            return arr;
        }

        /**
         * The SQL keeps enabled types whose type field shares a bit with mask 3, for example type
         * 1, 2, 3 or 5, but not 4 or 8. The icon entry is dropped from each map before it is
         * serialized.
         */
        private JSONArray getPaymentTypes() throws Exception {
            int paymentTypeMask = 3;
            List<PaymentType> pts = PaymentType.find("enabled=1 and (type&" + paymentTypeMask + ")");
            JSONArray arr = new JSONArray();
            for (PaymentType pt : pts) {
                Map tmp = pt.toMap();
                tmp.remove("icon");
                arr.put(new JSONObject(tmp));
            }
            return arr;
        }

        /**
         * Rejected unless NS is globally enabled. The order is flagged is_NS, saved and refreshed
         * before the order map is built with arguments true and 0 and sent to the printers under
         * the current user's full name.
         */
        private void NSAction(JSONObject data) throws Exception {
            if (!UgoConfig.readBoolGlobal("general.ns_enabled")) {
                throw new Exception("Pogresna akcija");
            }

            kasa.selectTable(data.getInt("table_id"));

            kasa.selectedTable.order.setBoolean("is_NS", true);
            kasa.selectedTable.order.saveIt();
            kasa.selectedTable.order.refresh();

            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(true, 0);
            UgoDesktopView.sendPrintersHelpFunc(kasa.getUser().getString("full_name"), kasa.selectedTable.model.getString("name"), mapa, false);

            // With order control on, an audit row records the creation time, user, table id and
            // current table price inside its own transaction.
            if (UgoConfig.readBoolGlobal("general.order_control")) {

                Base.openTransaction();
                ControlNs ctrlNS = new ControlNs();
                ctrlNS.setTimestamp("created", new Date());
                ctrlNS.set("user_id", kasa.getUser().getId());
                ctrlNS.setInteger("table_id", kasa.selectedTable.model.getInteger("id"));

                ctrlNS.set("price", kasa.selectedTable.getPrice());

                ctrlNS.saveIt();
                Base.commitTransaction();
            }

        }

        /**
         * No user is selected here; the caller only learns whether the passkey matches. handle
         * skips its passkey check for this action alone.
         */
        private String loginAction(JSONObject data) throws Exception {
            String res = "{}";
            // Primi sifru, pa ako nema vrati {}
            User user = User.findFirst("passkey=?", data.getString("sifra"));
            if (user != null) {
                res = (new JSONObject(user.toMap())).toString();
            }
            return res;
        }

        /**
         * If general.nn_prije_gotovina is set, the order is printed through NNAction before the
         * sale. CASH uses the fixed cash id, CARD needs payment_type_id, and any other value
         * throws, which handle answers with 400.
         */
        private void racunAction(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));
            if (UgoConfig.readBoolGlobal("general.nn_prije_gotovina")) {
                this.NNAction(data);
            }
            switch (data.getString("payment_type")) {
                case "CASH":
                    udv.prodaj(PaymentType.ID_CASH, null, null, null, true);
                    break;
                case "CARD":
                    udv.prodaj(data.getLong("payment_type_id"), null, null, null, true);
                    break;
                default:
                    throw new Exception("Nacin placanja nije validan!");
            }
        }

        /**
         * The discount is only applied when a table is selected and discounts are enabled
         * globally; otherwise nothing changes, but the table is still returned. new
         * BigDecimal(double) keeps the exact binary value, so 0.1 arrives as
         * 0.1000000000000000055511151231257827…
         */
        private String setPopust(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));

            if (kasa.selectedTable != null && UgoConfig.readBoolGlobal("general.discount")) {

                SaleItem saleIt = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));

                saleIt.updateDisc(new BigDecimal(data.getDouble("discount")));

                // After the discount the order is reloaded and both the view's orders table and
                // the register's observers are told, so every display shows the new price.
                kasa.selectedTable.reloadOrder();
                ((UTable) udv.jTableOrders.getModel()).fireTableDataChanged();
                kasa.notifyObservers(kasa.selectedTable);

            }
            return this.getTable(data.getInt("table_id"));
        }

        /**
         * The comment is trimmed before it is saved; a missing komentar throws.
         */
        private String setKomentar(JSONObject data) throws Exception {

            kasa.selectTable(data.getInt("table_id"));
            SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
            si.setString("comment", data.getString("komentar").trim());
            si.saveIt();

            this.kasa.notifyObservers(this.kasa.selectedTable);
            return getTable(data.getInt("table_id"));
        }

        /**
         * makeOrderMap is called with false and null here, and printing is skipped when it returns
         * null.
         */
        private void NNAction(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));
            HashMap<Integer, List<String[]>> mapa = kasa.selectedTable.makeOrderMap(false, null);
            if (mapa != null) {
                UgoDesktopView.sendPrintersHelpFunc(kasa.getUser().getString("full_name"), kasa.selectedTable.model.getString("name"), mapa, true, true);
            }
        }

        /**
         * Unless waiters may remove items already sent to the kitchen, or the user is admin or
         * owner, the new quantity may not fall below amount_sent: with 3 sent, 2 is rejected and 3
         * is accepted. A quantity of zero or less is silently ignored, but observers are still
         * notified and the table is returned.
         */
        private String setKolicina(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));
            BigDecimal kolicina = new BigDecimal(data.getDouble("kolicina"));
            if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
                if (si.getBigDecimal("amount_sent").compareTo(kolicina) > 0) {
                    throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
                }
            }
            if (BigDecimal.ZERO.compareTo(kolicina) < 0) {
                kasa.selectedTable.setQty(data.getInt("selected_row"), kolicina);
            }
            kasa.notifyObservers(kasa.selectedTable);

            return getTable(data.getInt("table_id"));

        }

        /**
         * Adds one unit of the product, and refuses tables in NS state. If the product has a
         * default side dish, the first one found is stored and committed at once.
         */
        private String productAction(JSONObject data) throws Exception {
            Integer productId = data.getInt("product_id");

            kasa.selectTable(data.getInt("table_id"));

            if (kasa.selectedTable != null) {

                if (kasa.selectedTable.order.getBoolean("is_NS")) {
                    throw new Exception(Language.get("Stol je NS!"));
                }

                SaleItem saleItem = kasa.selectedTable.placeOrder(productId, BigDecimal.ONE, true);
                kasa.notifyObservers(kasa.selectedTable);

                List<ProductPrilog> prilozi = ProductPrilog.find("product_id=?", productId);

                for (ProductPrilog pp : prilozi) {
                    if (pp.getBoolean("is_default")) {
                        saleItem.setInteger("prilog_id", pp.getInteger("prilog_id"));
                        saleItem.saveIt();
                        Base.commitTransaction();
                        kasa.selectedTable.fireTableDataChanged();
                        kasa.notifyObservers(kasa.selectedTable);
                        break;
                    }
                }

                // With slijed_id present, all detail fields are overwritten. An absent or zero
                // prilog_id then sets prilog_id to null, which replaces the default side dish
                // chosen just above.
                if (data.has("slijed_id")) {
                    saleItem.setInteger("slijed", data.getInt("slijed_id"));
                    saleItem.setInteger("nacin_pripreme_id", data.optInt("nacin_pripreme_id") == 0 ? null : data.getInt("nacin_pripreme_id"));
                    saleItem.setInteger("prilog_id", data.optInt("prilog_id") == 0 ? null : data.getInt("prilog_id"));
                    saleItem.setString("comment", data.getString("komentar"));
                    saleItem.saveIt();
                }

                return this.getTable(data.getInt("table_id"));
            }

            throw new Exception(Language.get("Izaberite Stol!"));
        }

        /**
         * Refuses NS tables, adds one unit, and returns the updated row read back after the
         * change.
         */
        private String kolicinaPlusAction(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));

            if (kasa.selectedTable.order.getBoolean("is_NS")) {
                throw new Exception(Language.get("Stol je NS!"));
            }

            kasa.selectedTable.addQty(data.getInt("selected_row"), BigDecimal.ONE);
            kasa.notifyObservers(kasa.selectedTable);
            SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
            return (new JSONObject(si.toMap())).toString();
        }

        private String kolicinaMinusAction(JSONObject data) throws Exception {
            kasa.selectTable(data.getInt("table_id"));

            // When decreasing is not allowed for this user, the unchanged row is returned without
            // an error, so the client sees the old amount.
            if (!UgoConfig.readBoolGlobal("security.barman_can_decrease_amount") && !kasa.getUser().isAdminOrGazda()) {
                SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
                return (new JSONObject(si.toMap())).toString();
            }

            int selectedRow = data.getInt("selected_row");
            // Decreasing would drop the amount below what was sent: with amount 3 and 3 sent, 3 >
            // 2 rejects, while with amount 4 and 3 sent, 3 > 3 is false and the decrease goes
            // ahead. Rows with nothing sent are never blocked here.
            if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !kasa.getUser().isAdminOrGazda()) {
                SaleItem si = kasa.selectedTable.getSaleItem(selectedRow);
                if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0 && si.getBigDecimal("amount_sent").compareTo(si.getBigDecimal("amount").add(new BigDecimal(-1))) > 0) {
                    throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
                }
            }
            String ret = "{}";
            // When addQty returns false, the response is "{}" instead of a row.
            if (kasa.selectedTable.addQty(selectedRow, new BigDecimal(-1))) {
                SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));
                ret = (new JSONObject(si.toMap())).toString();
            }

            kasa.notifyObservers(kasa.selectedTable);

            return ret;
        }

        /**
         * The guard is skipped when waiters may delete sent items, when the order is flagged is_ns
         * and barmen may delete NS, or when the user is admin or owner. Otherwise any row with a
         * positive amount_sent cannot be deleted.
         */
        private String brisiStavka(JSONObject data) throws Exception {

            kasa.selectTable(data.getInt("table_id"));
            if (!UgoConfig.readBoolGlobal("security.konobar_brise_naruceno_u_kuhinji") && !(kasa.selectedTable.order.getBoolean("is_ns") && UgoConfig.readBoolGlobal("security.barman_can_delete_ns")) && !kasa.getUser().isAdminOrGazda()) {
                SaleItem si = kasa.selectedTable.getSaleItem(data.getInt("selected_row"));

                if (si.getBigDecimal("amount_sent").compareTo(BigDecimal.ZERO) > 0) {
                    throw new Exception(Language.get("Brisanje nije moguce ispod NN kolicina."));
                }
            }

            kasa.selectedTable.removeOrder(data.getInt("selected_row"));
            kasa.notifyObservers(kasa.selectedTable);
            return this.getTable(data.getInt("table_id"));

        }

        /**
         * The value "one" in kolicina, in any letter case, moves a single unit; any other value
         * moves the whole row.
         */
        private void prebaciStavka(JSONObject data) throws Exception {
            if ("one".equalsIgnoreCase(data.getString("kolicina"))) {
                prebaciOne(data);
            } else {
                prebaciSvi(data);
            }
        }

        // Moves one unit of the item (or the whole amount if it is at most one) to the other table
        private void prebaciOne(JSONObject data) throws Exception {

            UTable fromTable = kasa.allTables.get(data.getInt("from_table"));
            UTable toTable = kasa.allTables.get(data.getInt("to_table"));
            SaleItem sendRightSI = fromTable.getSaleItem(data.getInt("stavka_index"));
            // Reloads the source row so the amounts read next match the database.
            sendRightSI.refresh();
            SaleItem rightSI = null;

            BigDecimal amountAll = sendRightSI.getBigDecimal("amount");
            BigDecimal amount_sent_left = sendRightSI.getBigDecimal("amount_sent");

            // Amounts in the range (0, 1] move entirely, so 0.5 moves 0.5 and 1 moves 1, while 3
            // falls into the other branch and moves one unit.
            if ((amountAll.compareTo(BigDecimal.ZERO) > 0 && amountAll.compareTo(BigDecimal.ONE) < 0) || amountAll.compareTo(BigDecimal.ONE) == 0) {

                // In restaurant mode the three-argument placeOrder returns the new row directly;
                // otherwise the row is looked up afterwards with getSaleItemPartial by product id.
                if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
                    rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll, true);
                } else {
                    toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll);
                    rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
                }

                fromTable.addQty(data.getInt("stavka_index"), amountAll.negate(), false);

                // When moving the whole small amount, the target is marked as having all of it
                // sent whenever anything on the source had been sent.
                if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) {
                    toTable.setQtyAmountSent(rightSI, amountAll, true);
                }

            } else {

                if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
                    rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), BigDecimal.ONE, true);
                } else {
                    toTable.placeOrder(sendRightSI.getInteger("product_id"), BigDecimal.ONE);
                    rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
                }

                fromTable.addQty(data.getInt("stavka_index"), BigDecimal.ONE.negate(), false);

                // One unit out of several moves with its sent status: amount 3 with 2 sent leaves
                // the source at amount 2 with 1 sent, and the target at amount 1 with 1 sent.
                if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) {
                    fromTable.setQtyAmountSent(sendRightSI, amount_sent_left.subtract(BigDecimal.ONE), false);
                    toTable.setQtyAmountSent(rightSI, BigDecimal.ONE, true);
                }
            }

            // The moved row inherits the source's comment, course, preparation and side dish, then
            // everything is committed together.
            rightSI.set("comment", sendRightSI.getString("comment"));
            rightSI.setInteger("slijed", sendRightSI.getInteger("slijed"));
            rightSI.setInteger("nacin_pripreme_id", sendRightSI.getInteger("nacin_pripreme_id"));
            rightSI.setInteger("prilog_id", sendRightSI.getInteger("prilog_id"));
            rightSI.saveIt();

            fromTable.fireTableDataChanged();
            toTable.fireTableDataChanged();
            Base.commitTransaction();

        }

        /**
         * Moves the full amount of a row to another table. amount_sent is carried over unchanged,
         * so 4 ordered with 2 sent arrives as 4 with 2 sent, and the row details are copied before
         * the commit.
         */
        private void prebaciSvi(JSONObject data) throws Exception {

            UTable fromTable = kasa.allTables.get(data.getInt("from_table"));
            UTable toTable = kasa.allTables.get(data.getInt("to_table"));
            SaleItem sendRightSI = fromTable.getSaleItem(data.getInt("stavka_index"));
            SaleItem rightSI = null;

            BigDecimal amount_sent_left = sendRightSI.getBigDecimal("amount_sent");
            BigDecimal amountAll = sendRightSI.getBigDecimal("amount");

            if (UgoConfig.readBoolGlobal("general.restoranski_mod")) {
                rightSI = toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll, true);
            } else {
                toTable.placeOrder(sendRightSI.getInteger("product_id"), amountAll);
                rightSI = toTable.getSaleItemPartial(sendRightSI.getInteger("product_id"));
            }

            fromTable.addQty(data.getInt("stavka_index"), amountAll.negate(), false);

            if (amount_sent_left.compareTo(BigDecimal.ZERO) > 0) {
                toTable.setQtyAmountSent(rightSI, amount_sent_left, true);
            }

            rightSI.set("comment", sendRightSI.getString("comment"));
            rightSI.setInteger("slijed", sendRightSI.getInteger("slijed"));
            rightSI.setInteger("nacin_pripreme_id", sendRightSI.getInteger("nacin_pripreme_id"));
            rightSI.setInteger("prilog_id", sendRightSI.getInteger("prilog_id"));
            rightSI.saveIt();

            fromTable.fireTableDataChanged();
            toTable.fireTableDataChanged();
            Base.commitTransaction();

        }

        /**
         * Commits any pending transaction, then refreshes the table row so the "opened" value is
         * current. A table opened on a different computer number is refused: opened 2 with
         * comp.broj 1 raises the message with 2, while 0 lets it through.
         */
        private String getTable(int tab) throws Exception {
            Base.commitTransaction();

            JSONArray stavki = new JSONArray();
            UTable t = kasa.allTables.get(tab);
            t.model.refresh();

            if (t.model.getInteger("opened") > 0 && t.model.getInteger("opened") != UgoConfig.readInt("comp.broj")) {
                throw new Exception(Language.get("Stol je otvoren na kasa broj") + " " + t.model.getInteger("opened"));
            }

            // Selects and reloads the table so the items returned reflect the database, together
            // with its is_ns flag.
            kasa.selectTable(tab);
            kasa.selectedTable.reloadOrder();
            for (SaleItem si : kasa.selectedTable.order.orders) {
                stavki.put(new JSONObject(si.toMap()));

            }

            JSONObject res = new JSONObject();

            res.put("stavki", stavki);
            res.put("is_ns", t.order.getBoolean("is_ns"));

            return res.toString();
        }

        /**
         * Wraps the register's table selection string in one JSON field.
         */
        private String getStolovi() throws JSONException {
            JSONObject res = new JSONObject();
            res.put("stolovi_string", kasa.getAllTablesSel());
            return res.toString();
        }

        /**
         * Synchronized so requests run one at a time against the shared Kasa and its selected
         * table. A connection is opened per request because ActiveJDBC connections belong to the
         * calling thread, which is a server worker, not the constructor's thread.
         */
        @Override
        public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            try {
                Base.open(DBConnectionPool.INSTANCE.connectionPool);
                Base.connection().setAutoCommit(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Requests without a body only close the connection, and no entity is set on the
            // response.
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);

                // An unparsable body leaves an empty object, so getString("action") below throws
                // and the client receives 400.
                JSONObject jo = new JSONObject();
                try {
                    jo = new JSONObject(body);
                } catch (JSONException ex) {
                    System.out.println("JSONException in parsing body: " + ex.getMessage());
                    ex.printStackTrace();
                }

                String responseBody = "";
                try {
                    // Every action except LoginAction needs a matching passkey; a mismatch answers
                    // 401, while a match becomes the register's current user, so the action runs
                    // in that user's name.
                    if (! "LoginAction".equals(jo.getString("action"))) {
                        User user = User.findFirst("passkey=?", jo.getString("user"));
                        if (user == null) {
                            setResponseError(response, 401, "Neovlasteni korisnik, pogresna sifra");
                            return;
                        } else {
                            kasa.setUser(user);
                        }
                    }
                    responseBody = route(jo.getString("action"), jo.optJSONObject("data"));
                    response.setStatusCode(200);
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    StringEntity responseEntity = new StringEntity(responseBody, ContentType.create("application/json", "UTF-8"));
                    response.setEntity(responseEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                    setResponseError(response, 400, e.getMessage());
                } finally {
                    // Runs on every path from the try, including the early 401 return, so the
                    // per-request connection is always closed.
                    Base.close();
                }

            } else {
                Base.close();
            }
        }

        /**
         * Error bodies carry the message under "message" with the same CORS header as successes.
         * An exception without a message puts null, and org.json then leaves the key out, so the
         * body is {}.
         */
        private void setResponseError(HttpResponse response, int statusCode, String message) {

            response.setStatusCode(statusCode);
            response.addHeader("Access-Control-Allow-Origin", "*");
            JSONObject res = new JSONObject();
            try {
                res.put("message", message);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            StringEntity responseEntity = new StringEntity(res.toString(), ContentType.create("application/json", "UTF-8"));
            response.setEntity(responseEntity);
        }

    }
}
