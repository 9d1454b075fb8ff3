/*
 * Keeps one taxi order with its stops and options, a history of used addresses and a list of
 * client cards in a local SQLite database, built by an SQLiteOpenHelper that drops and recreates
 * every table on each upgrade. An order is stored as one ActivOrder row plus EndAdr and CauseOrder
 * rows linked through Order_Local_id. saveOrder deletes any earlier copy, writes all three tables,
 * then passes the pickup point and every stop to saveSourceAddress, which keeps a per-Home_ID use
 * counter in SourceAdr. loadOrder rebuilds an Order from the newest ActivOrder row and its linked
 * rows, while updateOrder and updateOrderConfirm patch that row by its UUID column. Each method
 * opens its own handle into the shared db field and, on normal completion, closes it before
 * returning.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Nothing is cached in this object beyond the helper and the last handle, so every load reads from
 * storage again and the methods can be called in any order after construction.
 */
public class OrderDatabase {
    /**
     * Set once in the constructor; it stays null only if constructing the helper threw
     * SQLiteException.
     */
    private DatabaseHelper helper = null;
    /**
     * Holds whichever handle the running method last opened; each method reassigns it before use,
     * so it carries no state from one call to the next.
     */
    private SQLiteDatabase db;

    /**
     * Owns the schema; the database file is named after the application package, so each installed
     * app gets its own file.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        public DatabaseHelper(Context context) {
            // Schema version 28 is passed to SQLiteOpenHelper; raising it makes the next open on
            // an existing install run onUpgrade, which discards all stored data.
            super(context, context.getPackageName(), null, 28);
            this.context = context;
        }

        //Вызывается при создании
        @Override
        public void onCreate(SQLiteDatabase db) {
            // On a first creation these drops find nothing; they matter when onUpgrade calls this
            // method, since they clear every old table so the CREATE statements below do not fail
            // on tables that already exist.
            db.execSQL("DROP TABLE IF EXISTS ActivOrder");
            db.execSQL("DROP TABLE IF EXISTS Requirements");
            db.execSQL("DROP TABLE IF EXISTS OrderRequirements");
            db.execSQL("DROP TABLE IF EXISTS HistoryOrder");
            db.execSQL("DROP TABLE IF EXISTS SourceAdr");
            db.execSQL("DROP TABLE IF EXISTS DestinationAdr");
            db.execSQL("DROP TABLE IF EXISTS EndAdr");
            db.execSQL("DROP TABLE IF EXISTS ClientCard");
            db.execSQL("DROP TABLE IF EXISTS CauseOrder");

            // One row per saved order; Local_id is the key that the EndAdr, CauseOrder and
            // OrderRequirements rows point to, and UUID is the key that updateOrder and
            // updateOrderConfirm match on. The Source columns hold the pickup point of the order.
            db.execSQL("CREATE TABLE ActivOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "Local_id" + " TEXT, " +
                    "UUID" + " TEXT, " +
                    "puuid" + " TEXT, " +
                    "dci" + " TEXT, " +
                    "route" + " TEXT, " +
                    "numzakaz" + " TEXT, " +
                    "pname" + " TEXT, " +
                    "tmodel" + " TEXT, " +
                    "tmarka" + " TEXT, " +
                    "uuid_tarif" + " TEXT, " +
                    "ConfOrder" + " INTEGER, " +
                    "is_auction_enable" + " INTEGER, " +
                    "auction_money" + " DOUBLE, " +
                    "step_auction" + " DOUBLE, " +
                    "money_taxo" + " DOUBLE, " +
                    "dist" + " INTEGER, " +
                    "time" + " INTEGER, " +
                    "phone_dial" + " TEXT, " +
                    "Status" + " TEXT, " +
                    "BookingTime" + " INTEGER, " +
                    "BookingTime_type" + " INTEGER, " +
                    "SourceHomeID" + " INTEGER, " +
                    "SourceFullName" + " TEXT, " +
                    "SourceShortName" + " TEXT, " +
                    "SourceLon" + " FLOAT, " +
                    "SourceLat" + " FLOAT, " +
                    "SourceCountryName" + " TEXT, " +
                    "SourceLocalityName" + " TEXT, " +
                    "SourceAdminRegion" + " TEXT, " +
                    "SourceThoroughfareName" + " TEXT, " +
                    "SourcePremiseNumber" + " TEXT, " +
                    "SourceComment" + " TEXT, " +
                    "beforecloseorder" + " INTEGER, " +
                    "beforemoney" + " TEXT, " +
                    "URLWebMoney" + " TEXT, " +
                    "TaxoparkName" + " TEXT, " +
                    "GosNumber" + " TEXT, " +
                    "FIODriver" + " TEXT, " +
                    "StatusComment" + " TEXT, " +
                    "Extra" + " TEXT, " +
                    "Lon" + " FLOAT, " +
                    "Lat" + " FLOAT);" +
                    "");

            // Child table of ActivOrder, linked through Order_Local_id in the same way as EndAdr
            // and CauseOrder.
            db.execSQL("CREATE TABLE OrderRequirements (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "Order_Local_id" + " TEXT, " +
                    "ID" + " TEXT, " +
                    "Ext_ID" + " TEXT, " +
                    "Name" + " TEXT, " +
                    "SysName" + " TEXT" +
                    ");" +
                    "");


            // Filled only by saveClientCards; the growing _id keeps the cards in the order they
            // were saved.
            db.execSQL("CREATE TABLE ClientCard (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "UUID" + " TEXT, " +
                    "Type" + " TEXT, " +
                    "TextInfo" + " TEXT" +
                    ");" +
                    "");

            // Same columns as OrderRequirements without the link to an order.
            db.execSQL("CREATE TABLE Requirements (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "ID" + " TEXT, " +
                    "Ext_ID" + " TEXT, " +
                    "Name" + " TEXT, " +
                    "SysName" + " TEXT" +
                    ");" +
                    "");

            //Опции
            db.execSQL("CREATE TABLE CauseOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "Order_Local_id" + " TEXT, " +
                    "ID" + " INTEGER, " +
                    "Name" + " TEXT" +
                    ");" +
                    "");

            db.execSQL("CREATE TABLE HistoryOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "ID" + " INTEGER, " +
                    "is_user" + " INTEGER, " +
                    "Region_ID" + " INTEGER, " +
                    "UUID" + " TEXT, " +
                    "Param1" + " TEXT, " +
                    "Param2" + " TEXT, " +
                    "Param3" + " TEXT, " +
                    "MainParam" + " TEXT, " +
                    "Param1_1" + " TEXT, " +
                    "Param2_2" + " TEXT, " +
                    "Param3_3" + " TEXT, " +
                    "Name" + " TEXT" +
                    ");" +
                    "");

            // Address history: Home_ID is what saveSourceAddress looks up, Counter counts how many
            // times an address was saved, and loadSourceAddresses returns the rows with the
            // highest Counter first.
            db.execSQL("CREATE TABLE SourceAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "ID" + " INTEGER, " +
                    "FullName" + " TEXT, " +
                    "ShortName" + " TEXT, " +
                    "Lon" + " FLOAT, " +
                    "Lat" + " FLOAT, " +
                    "CountryName" + " TEXT, " +
                    "LocalityName" + " TEXT, " +
                    "AdminRegion" + " TEXT, " +
                    "ThoroughfareName" + " TEXT, " +
                    "PremiseNumber" + " TEXT, " +
                    "Comments" + " TEXT, " +
                    "Counter" + " INTEGER, " +
                    "Home_ID" + " INTEGER, " +
                    "Street_ID" + " INTEGER" +
                    ");" +
                    "");

            //Куда
            db.execSQL("CREATE TABLE EndAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                   "ID" + " INTEGER, " +
                   "Order_Local_id" + " TEXT, " +
                   "Num" + " INTEGER, " +
                   "FullName" + " TEXT, " +
                   "ShortName" + " TEXT, " +
                   "Lon" + " FLOAT, " +
                   "Lat" + " FLOAT, " +
                   "CountryName" + " TEXT, " +
                   "LocalityName" + " TEXT, " +
                   "AdminRegion" + " TEXT, " +
                   "ThoroughfareName" + " TEXT, " +
                   "PremiseNumber" + " TEXT, " +
                   "Comments" + " TEXT, " +
                   "Home_ID" + " INTEGER, " +
                   "Street_ID" + " INTEGER" +
                   ");" +
                   "");

            // Same layout as SourceAdr, including the Counter column.
            db.execSQL("CREATE TABLE DestinationAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                    "ID" + " INTEGER, " +
                    "FullName" + " TEXT, " +
                    "ShortName" + " TEXT, " +
                    "Lon" + " FLOAT, " +
                    "Lat" + " FLOAT, " +
                    "CountryName" + " TEXT, " +
                    "LocalityName" + " TEXT, " +
                    "AdminRegion" + " TEXT, " +
                    "ThoroughfareName" + " TEXT, " +
                    "PremiseNumber" + " TEXT, " +
                    "Comments" + " TEXT, " +
                    "Counter" + " INTEGER, " +
                    "Home_ID" + " INTEGER, " +
                    "Street_ID" + " INTEGER" +
                    ");" +
                    "");
        }

        //Обновление
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores oldVersion and newVersion: every upgrade drops and recreates all tables, so
            // saved orders, address history and client cards are lost.
            onCreate(db);
        }

    }

    //Конструктор
    public OrderDatabase(Context context) {
        // Constructing an SQLiteOpenHelper does not open the file; the database is first opened,
        // and onCreate or onUpgrade run, on the first getReadableDatabase or getWritableDatabase
        // call.
        try {
            helper = new DatabaseHelper(context);
        } catch (SQLiteException libSqlError) {
            Log.d("iTaxi", "Ошибка " + libSqlError.getMessage());
        }
    }

    //Записываем заказ
    public long saveOrder(Order order) {
        // Stays 0 when the database fails before the first insert; afterwards it takes the row id
        // of each insert in turn.
        long id = 0;

        //Удаляем предыдущий
        deleteOrder(order.localId);

        //Добавляем новую запись
        try {
            // The earlier deleteOrder call closed its handle, so a fresh one is opened here.
            db = helper.getWritableDatabase();

            //Основной заказ
            ContentValues cv = new ContentValues();
            // Local_id is also the key for the stop and option rows below, and it is the value
            // deleteOrder matches when this order is saved again.
            cv.put("Local_id", order.localId);
            cv.put("UUID", order.orderUuid);
            cv.put("puuid", order.driverUuid);
            cv.put("Status", order.status);	//Статус заказа
            cv.put("dist", order.carDistance);	//Дистанция
            cv.put("time", order.carTime);	//Время
            cv.put("uuid_tarif", order.tariffName);	//Тариф заказа

            // Stored as the long from getTime; loadOrder restores it with setTime on the Order's
            // own pickupTime.
            cv.put("BookingTime", order.pickupTime.getTime());	//Время подачи
            // The boolean is bound as 1 or 0, and loadOrder treats only 1 as true.
            cv.put("BookingTime_type", order.sendNow);	//Тип предварительного заказа
            // The Source columns receive order fields with other names (SourceHomeID from
            // tariffId, SourceFullName from startDistrict, SourceCountryName from startStreet, and
            // so on); loadOrder reads each column back into the same field, so any change here
            // must be made in both places.
            cv.put("SourceHomeID", order.tariffId);	//Откуда ID
            cv.put("SourceFullName", order.startDistrict);	//Откуда полное название
            cv.put("SourceShortName", order.endDistrict);	    //Откуда короткое название
            cv.put("SourceLon", order.pickupLongitude);	//Откуда lon
            cv.put("SourceLat", order.pickupLatitude);	//Откуда lat
            cv.put("SourceCountryName", order.startStreet);	//Откуда страна
            cv.put("SourceLocalityName", order.endStreet);	    //Откуда город
            cv.put("SourceAdminRegion", order.startHouse);	//Откуда административный регион
            cv.put("SourceThoroughfareName", order.endHouse);	//Откуда улица
            cv.put("SourcePremiseNumber", order.endFloor);	//Откуда дом
            cv.put("SourceComment", order.startExtra);	//Откуда доп поле

            cv.put("auction_money", order.auctionMoney);
            // Stored as 1 or 0; loadOrder reads 1 as enabled and any other value as disabled.
            cv.put("is_auction_enable", order.auctionEnabled ? 1 : 0);
            cv.put("step_auction", order.auctionStep);
            cv.put("money_taxo", order.basePrice);	    //Стоимость от таксометра
            cv.put("StatusComment", order.paymentToken);
            cv.put("Extra", order.extra);

            cv.put("numzakaz", order.orderNumber);	    //Номер заказа
            cv.put("pname", order.driverFullName);
            cv.put("tmodel", order.driverCarModel);	    //Модель авто
            cv.put("tmarka", order.driverCarMake);	    //Марка авто
            cv.put("beforecloseorder", order.rating);

            // The price is kept as its string form, e.g. 150.5 becomes the text 150.5, and
            // loadOrder turns it back into a number with Float.parseFloat.
            cv.put("beforemoney", "" + order.price);

            cv.put("URLWebMoney", order.statusComment);
            cv.put("phone_dial", order.driverPhone);	//Телефон водителя

            // insert returns the new _id, or -1 if the row could not be written; orderId gets that
            // value, and loadOrder sets it from _id again.
            id = db.insert("ActivOrder", null, cv);
            order.orderId = id;

            //Пункты назначения
            ContentValues cv1 = new ContentValues();
            // One EndAdr row per stop, with Num set to the stop's list index; loadOrder sorts on
            // Num, so three stops saved as 0, 1, 2 come back in the same order. cv1 is cleared on
            // each pass so no value is carried over from the previous stop.
            for (int i = 0; i < order.stops.size(); i++) {
                cv1.clear();
                cv1.put("Order_Local_id", order.localId);
                cv1.put("Num", i);
                cv1.put("FullName", order.stops.get(i).fullName);
                cv1.put("ShortName", order.stops.get(i).shortName);
                cv1.put("Lon", order.stops.get(i).lon);
                cv1.put("Lat", order.stops.get(i).lat);
                cv1.put("CountryName", order.stops.get(i).countryName);
                cv1.put("LocalityName", order.stops.get(i).localityName);
                cv1.put("AdminRegion", order.stops.get(i).adminRegion);
                cv1.put("ThoroughfareName", order.stops.get(i).thoroughfareName);
                cv1.put("PremiseNumber", order.stops.get(i).premiseNumber);
                cv1.put("Comments", order.stops.get(i).comment);
                cv1.put("Home_ID", order.stops.get(i).homeId);
                cv1.put("Street_ID", order.stops.get(i).streetId);

                // Overwrites id, so after this loop id holds the row id of the last stop rather
                // than that of the order row.
                id = db.insert("EndAdr", null, cv1);
            }
            //Опции заказа
            ContentValues cvOption = new ContentValues();
            // The ID column receives the option's priority, and loadOrder sorts the options on it.
            for (int i = 0; i < order.options.size(); i++) {
                cvOption.clear();
                cvOption.put("Order_Local_id", order.localId);
                // Each option row gets the same Order_Local_id as the stops, so deleteOrder can
                // remove them together.
                cvOption.put("ID", order.options.get(i).priority);
                cvOption.put("Name", order.options.get(i).name);
                id = db.insert("CauseOrder", null, cvOption);
            }
            // Closed before saveSourceAddress, which opens and closes its own handles in the same
            // db field.
            db.close();

            // Built from the same order fields that fill the Source columns, plus porch from
            // endExtra; saveSourceAddress does not store porch or Street_ID.
            Address sourceAddr = new Address();
            sourceAddr.homeId = order.tariffId;
            sourceAddr.fullName = order.startDistrict;
            sourceAddr.shortName = order.endDistrict;
            sourceAddr.adminRegion = order.startHouse;
            sourceAddr.comment = order.startExtra;
            sourceAddr.premiseNumber = order.endFloor;
            sourceAddr.porch = order.endExtra;
            sourceAddr.lon = order.pickupLongitude;
            sourceAddr.lat = order.pickupLatitude;
            sourceAddr.countryName = order.startStreet;
            sourceAddr.localityName = order.endStreet;
            sourceAddr.thoroughfareName = order.endHouse;

            // saveSourceAddress matches on homeId, which for the pickup point is the order's
            // tariffId.
            saveSourceAddress(sourceAddr);

            // Every stop is recorded in the history as well; addresses that share a homeId update
            // one row. For example, a pickup and a stop both with homeId 42 and no existing row
            // give one row with Counter 2.
            for (int i = 0; i < order.stops.size(); i++) {
                saveSourceAddress(order.stops.get(i));
            }

        } catch (SQLiteException se) {
            // Only SQLiteException is caught here; any other exception from the steps above
            // reaches the caller.
            Log.d("iTaxi", "Ошибка " + se.getMessage());
        }
        // The result is the row id of the last insert: the last option if there are options, else
        // the last stop, else the order row. An order with two stops and no options returns the
        // second stop's EndAdr id; use order.orderId for the order row.
        return id;
    }

    //Получить заказ
    public Order loadOrder() {
        // Stays null when ActivOrder has no rows or the first query fails, and then the stop and
        // option queries are skipped.
        Order order = null;
        try {
            db = helper.getReadableDatabase();
            db.setLockingEnabled(false);
            // ORDER BY 1 sorts on _id; the loop below builds a new Order for each row and keeps
            // only the last, so with rows 3 and 7 the order from row 7 is returned.
            Cursor cursor = db.rawQuery("SELECT * FROM ActivOrder ORDER BY 1 ", new String[]{});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            order = new Order(null);
                            order.orderId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            order.localId = cursor.getString(cursor.getColumnIndexOrThrow("Local_id"));
                            order.orderUuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                            order.driverUuid = cursor.getString(cursor.getColumnIndexOrThrow("puuid"));
                            order.confOrder = cursor.getInt(cursor.getColumnIndexOrThrow("ConfOrder"));
                            order.comment = cursor.getString(cursor.getColumnIndexOrThrow("dci"));
                            order.tripRoute = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                            order.orderNumber = cursor.getString(cursor.getColumnIndexOrThrow("numzakaz"));
                            order.driverFullName = cursor.getString(cursor.getColumnIndexOrThrow("pname"));
                            order.driverCarModel = cursor.getString(cursor.getColumnIndexOrThrow("tmodel"));
                            order.driverCarMake = cursor.getString(cursor.getColumnIndexOrThrow("tmarka"));
                            order.tariffName = cursor.getString(cursor.getColumnIndexOrThrow("uuid_tarif"));
                            order.status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
                            // pickupTime is the object the Order already holds; only its time
                            // value is replaced.
                            order.pickupTime.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("BookingTime")));
                            // Only a stored 1 gives true, matching the 1 or 0 that saveOrder
                            // writes.
                            order.sendNow = (cursor.getInt(cursor.getColumnIndexOrThrow("BookingTime_type")) == 1) ? true : false;
                            order.tariffId = cursor.getInt(cursor.getColumnIndexOrThrow("SourceHomeID"));

                            order.startDistrict = cursor.getString(cursor.getColumnIndexOrThrow("SourceFullName"));
                            order.endDistrict = cursor.getString(cursor.getColumnIndexOrThrow("SourceShortName"));
                            order.pickupLongitude = cursor.getFloat(cursor.getColumnIndexOrThrow("SourceLon"));
                            order.pickupLatitude = cursor.getFloat(cursor.getColumnIndexOrThrow("SourceLat"));
                            order.startStreet = cursor.getString(cursor.getColumnIndexOrThrow("SourceCountryName"));
                            order.endStreet = cursor.getString(cursor.getColumnIndexOrThrow("SourceLocalityName"));
                            order.startHouse = cursor.getString(cursor.getColumnIndexOrThrow("SourceAdminRegion"));
                            order.endHouse = cursor.getString(cursor.getColumnIndexOrThrow("SourceThoroughfareName"));
                            order.endFloor = cursor.getString(cursor.getColumnIndexOrThrow("SourcePremiseNumber"));
                            order.startExtra = cursor.getString(cursor.getColumnIndexOrThrow("SourceComment"));

                            order.auctionEnabled = (cursor.getInt(cursor.getColumnIndexOrThrow("is_auction_enable")) == 1) ? true : false;
                            order.auctionMoney = cursor.getDouble(cursor.getColumnIndexOrThrow("auction_money"));
                            order.auctionStep = cursor.getDouble(cursor.getColumnIndexOrThrow("step_auction"));
                            order.basePrice = cursor.getDouble(cursor.getColumnIndexOrThrow("money_taxo"));
                            // Lat and Lon are read into carLat and carLon; updateOrder
                            // writes its lat and lon strings into these same columns.
                            order.carLat = cursor.getFloat(cursor.getColumnIndexOrThrow("Lat"));
                            order.carLon = cursor.getFloat(cursor.getColumnIndexOrThrow("Lon"));

                            order.paymentToken = cursor.getString(cursor.getColumnIndexOrThrow("StatusComment"));
                            order.extra = cursor.getString(cursor.getColumnIndexOrThrow("Extra"));

                            order.rating = cursor.getInt(cursor.getColumnIndexOrThrow("beforecloseorder"));
                            // Reads the price text written by saveOrder or updateOrder and
                            // converts it to a float.
                            order.price = Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("beforemoney")));
                            order.statusComment = cursor.getString(cursor.getColumnIndexOrThrow("URLWebMoney"));
                            order.carDistance = cursor.getInt(cursor.getColumnIndexOrThrow("dist"));	    //Дистанция
                            order.carTime = cursor.getInt(cursor.getColumnIndexOrThrow("time"));    //Время
                            order.driverPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone_dial")); //Телефон водителя

                        } catch (SQLiteException se) {
                        }
                    } while (cursor.moveToNext());
                }
            }
            // The same handle stays open for the two follow-up queries and is closed at the end of
            // the method.
            cursor.close();

            if (order != null) {
                // The first element of stops is removed before the stored stops are appended, so
                // the list ends up holding only the rows read from EndAdr, in Num order.
                order.stops.remove(0);

                //Заезды
                String sql = "SELECT * FROM EndAdr " +
                        "WHERE Order_Local_id=? " +
                        "ORDER BY Num ";

                // Stops are found by the Local_id just read from the order row, the same value
                // saveOrder wrote to Order_Local_id.
                Cursor cursor2 = db.rawQuery(sql, new String[]{String.valueOf(order.localId)});
                if (cursor2 != null) {
                    if (cursor2.moveToFirst()) {
                        do {
                            try {
                                Address s = new Address();

                                s.fullName = cursor2.getString(cursor2.getColumnIndexOrThrow("FullName"));
                                s.shortName = cursor2.getString(cursor2.getColumnIndexOrThrow("ShortName"));
                                s.lon = cursor2.getFloat(cursor2.getColumnIndexOrThrow("Lon"));
                                s.lat = cursor2.getFloat(cursor2.getColumnIndexOrThrow("Lat"));
                                s.countryName = cursor2.getString(cursor2.getColumnIndexOrThrow("CountryName"));
                                s.localityName = cursor2.getString(cursor2.getColumnIndexOrThrow("LocalityName"));
                                s.adminRegion = cursor2.getString(cursor2.getColumnIndexOrThrow("AdminRegion"));
                                s.thoroughfareName = cursor2.getString(cursor2.getColumnIndexOrThrow("ThoroughfareName"));
                                s.premiseNumber = cursor2.getString(cursor2.getColumnIndexOrThrow("PremiseNumber"));
                                s.comment = cursor2.getString(cursor2.getColumnIndexOrThrow("Comments"));
                                s.homeId = cursor2.getInt(cursor2.getColumnIndexOrThrow("Home_ID"));
                                s.streetId = cursor2.getInt(cursor2.getColumnIndexOrThrow("Street_ID"));
                                // id is set to homeId, the same key saveSourceAddress uses for
                                // SourceAdr rows.
                                s.id = s.homeId;

                                order.stops.add(s);
                            } catch (SQLiteException se) {}
                        } while (cursor2.moveToNext());
                    }
                }
                cursor2.close();
            }

            //Опции
            if (order != null) {
                // Cleared first so the Order ends up with only the options stored for it.
                order.options.clear();

                // ID holds the priority saved by saveOrder, so the options come back sorted by
                // priority.
                String sql = "SELECT * FROM CauseOrder " +
                        "WHERE Order_Local_id=? " +
                        "ORDER BY ID ";
                Cursor cursorOptions = db.rawQuery(sql, new String[]{String.valueOf(order.localId)});
                if (cursorOptions != null) {
                    if (cursorOptions.moveToFirst()) {
                        do {
                            try {
                                OptionItem o = new OptionItem();

                                o.priority = cursorOptions.getInt(cursorOptions.getColumnIndexOrThrow("ID"));
                                o.name = cursorOptions.getString(cursorOptions.getColumnIndexOrThrow("Name"));
                                order.options.add(o);
                            } catch (SQLiteException se) {}
                        } while (cursorOptions.moveToNext());
                    }
                }
                cursorOptions.close();
            }


            // Reached only when all three queries succeed; an exception skips this close.
            db.close();

        } catch (SQLiteException se) {
            // If the failure happens after the order row was read, that order is still returned,
            // possibly without its stops or options.
            Log.e("iTaxi", "Ошибка зашрузки заказа " + se.getMessage());
        }
        return order;
    }

    //Удаляем адрес
    void deleteSourceAddress(long id) {
        // id is an _id value as returned in Address.id by loadSourceAddresses; SQLiteException is
        // not caught here and reaches the caller.
        db = helper.getWritableDatabase();
        String sql = "DELETE FROM SourceAdr " +
                "WHERE _id=\"" + id + "\";";

        db.execSQL(sql);
        db.close();
    }

    //Удаление заказа
    void deleteOrder(String localId) {
        try {
            // Called by saveOrder before it inserts, so saving the same order twice leaves a
            // single copy of it and its child rows.
            db = helper.getWritableDatabase();

            // The ActivOrder row is matched on UUID, or on Local_id as saveOrder passes it, while
            // stops and options below are matched on Order_Local_id.
            String sql = "DELETE FROM ActivOrder " +
                    "WHERE UUID=? OR Local_id=?;";

            // String.valueOf turns a null localId into the text null, so a null argument only
            // matches rows whose key is that text.
            db.execSQL(sql, new Object[]{String.valueOf(localId), String.valueOf(localId)});

            //Очищаем заезды
            sql = "DELETE FROM EndAdr " +
                    "WHERE Order_Local_id=?;";

            // Removes every stop saved for this order, whatever its Num.
            db.execSQL(sql, new Object[]{String.valueOf(localId)});

            //Очищаем опции
            sql = "DELETE FROM CauseOrder " +
                    "WHERE Order_Local_id=?;";

            // Removes every option row for this order, so a later save or load does not see
            // options from an earlier version.
            db.execSQL(sql, new Object[]{String.valueOf(localId)});
            db.close();

        } catch (Exception e) {
            // Catches every Exception, so a failed delete is only logged and saveOrder still goes
            // on to insert.
            Log.e("iTaxi", e.getMessage());
        }
    }

    //Обновить информацию о заказе
    public void updateOrderConfirm(String localId, int newVal) {
        try {
            // Opens its own handle; the row is found by the UUID column, not by Local_id.
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            // loadOrder reads this column into confOrder.
            cv.put("ConfOrder", newVal);

            // If no row has this UUID, nothing changes and no error is raised.
            db.update("ActivOrder", cv, "UUID=?", new String[]{String.valueOf(localId)});
            db.close();
        } catch (SQLiteException se) {
            Log.d("iTaxi", "Ошибка " + se.getMessage());
        }
    }

    //Обновить информацию о заказе
    public void updateOrder(String localId, String status, String statusComment, String extra,
                            String lat, String lon, int beforecloseorder, String beforemoney, String URLWebMoney,
                            String distance, String tarif, String name, String dci, String time,
                            String marka, String tmodel, String dist, String curDistance, String phone_dial) {
        // Empty coordinates become 0, so the columns get a number instead of empty text.
        if(lat.equals("")) lat="0";
        if(lon.equals("")) lon="0";

        // -1 is what is stored for distance or time when the text cannot be parsed.
        int distance_i=-1;
        int time_i=-1;

        try {

            // Both parses share one try block: dist 12 with curDistance x stores dist 12 and time
            // -1, but dist x leaves both at -1 even if curDistance is valid.
            distance_i = Integer.parseInt(dist);
            time_i = Integer.parseInt(curDistance);

        } catch(Exception e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
        }
        try {
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("Status", status);
            cv.put("StatusComment", statusComment);
            cv.put("Extra", extra);
            // The strings go into FLOAT columns; SQLite converts numeric text in such a column to
            // a real number, so loadOrder's getFloat reads a value such as 55.75 back as a number.
            cv.put("Lon", lon);
            cv.put("Lat", lat);
            // Several parameters land in columns with other names: distance in puuid, tarif in
            // dci, name in route, dci in numzakaz, time in pname, marka in tmodel and tmodel in
            // tmarka. loadOrder reads these into driverUuid, comment, tripRoute, orderNumber,
            // driverFullName, driverCarModel and driverCarMake.
            cv.put("puuid", distance);


            cv.put("dci", tarif);
            cv.put("route", name);
            cv.put("numzakaz", dci);
            cv.put("pname", time);
            cv.put("tmodel", marka);
            cv.put("tmarka", tmodel);
            // A null phone leaves the stored driver phone as it was, since only the columns put
            // here are updated.
            if (phone_dial != null) {
                cv.put("phone_dial", phone_dial);
            }
            cv.put("beforecloseorder", beforecloseorder);
            // Kept as text like in saveOrder, because loadOrder parses this column with
            // Float.parseFloat.
            cv.put("beforemoney", "" + beforemoney);
            cv.put("URLWebMoney", URLWebMoney);

            // The dist column comes from the dist argument and the time column from curDistance;
            // the distance argument goes to puuid.
            cv.put("dist", distance_i);	    //Дистанция
            cv.put("time", time_i);    //Время



            // Like updateOrderConfirm, the row is found by UUID; the columns not put above keep
            // their values.
            db.update("ActivOrder", cv, "UUID=?", new String[]{String.valueOf(localId)});
            db.close();
        } catch (SQLiteException se) {
            Log.d("iTaxi", "Ошибка " + se.getMessage());
        }
    }

    //Получить список адресов
    public void loadSourceAddresses(ArrayList<Object> items) {
        // Rows are appended to the caller's list, which is not cleared first.
        try {
            db = helper.getReadableDatabase();
            db.setLockingEnabled(false);

            // Most-used addresses come first; for Counter values 5, 1 and 3 the rows are returned
            // as 5, 3, 1.
            Cursor cursor = db.rawQuery("SELECT * FROM SourceAdr " +
                            "ORDER BY Counter DESC ",
                    new String[]{});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            Address result = new Address();

                            //** Привязка к полям

                            result.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            result.fullName = cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
                            result.shortName = cursor.getString(cursor.getColumnIndexOrThrow("ShortName"));
                            result.lat = cursor.getFloat(cursor.getColumnIndexOrThrow("Lat"));
                            result.lon = cursor.getFloat(cursor.getColumnIndexOrThrow("Lon"));
                            result.countryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryName"));
                            result.localityName = cursor.getString(cursor.getColumnIndexOrThrow("LocalityName"));
                            result.adminRegion = cursor.getString(cursor.getColumnIndexOrThrow("AdminRegion"));
                            result.thoroughfareName = cursor.getString(cursor.getColumnIndexOrThrow("ThoroughfareName"));
                            result.premiseNumber = cursor.getString(cursor.getColumnIndexOrThrow("PremiseNumber"));
                            result.homeId  = cursor.getInt(cursor.getColumnIndexOrThrow("Home_ID"));
                            result.comment  = cursor.getString(cursor.getColumnIndexOrThrow("Comments"));

                            // Street_ID is not read, so streetId keeps its default value.
                            items.add(result);
                        } catch (SQLiteException se) {
                        }
                    } while (cursor.moveToNext());
                }
            }
            // Closed only when no exception occurs in the loop setup; an exception goes straight
            // to the catch below.
            cursor.close();
            db.close();
        } catch (SQLiteException se) {
            Log.d("iTaxi", "Ошибка подгрузки списка " + se.getMessage());
        }
    }

    //Сохраняем адрес
    void saveSourceAddress(Address item) {

        // No exception handling here; an SQLiteException goes to the caller, which inside
        // saveOrder is caught there.
        db = helper.getReadableDatabase();
        db.setLockingEnabled(false);
        // 0 means that no row with this Home_ID exists; an AUTOINCREMENT _id starts at 1, so a
        // real row never gives 0.
        long id = 0;
        String sql = "SELECT _id " +
                "FROM SourceAdr " +
                "WHERE Home_ID=" + item.homeId + ";";

        // If several rows share the Home_ID, only the first one returned is used.
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        cursor.close();
        // The read handle is closed before a writable one is opened for the insert or update.
        db.close();

        //Если нет такого адреса
        if (id == 0) {
            //Добавляем новую запись
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("FullName", item.fullName);
            cv.put("ShortName", item.shortName);
            cv.put("Lon", item.lon);
            cv.put("Lat", item.lat);
            cv.put("CountryName", item.countryName);
            cv.put("LocalityName", item.localityName);
            cv.put("AdminRegion", item.adminRegion);
            cv.put("ThoroughfareName", item.thoroughfareName);
            cv.put("PremiseNumber", item.premiseNumber);
            cv.put("Comments", item.comment);
            cv.put("Home_ID", item.homeId);
            // A new address starts with a use count of 1; Street_ID and porch are not stored.
            cv.put("Counter", 1);

            // The new row is added with Counter 1, so its first save counts once in the
            // loadSourceAddresses ordering.
            db.insert("SourceAdr", null, cv);

        } else {	//Если запись есть то
            // The existing row found above is updated in place rather than inserted again.
            db = helper.getWritableDatabase();

            //Увеличиваем частоту использования адреса
            sql = "UPDATE SourceAdr SET " +
                    "Counter=Counter+1," +
                    "Comments=? " +
                    "WHERE _id=?;";

            // Only the counter and the comment change on an existing row; other fields stay as
            // first saved. Double quotes are removed from the comment before it is stored; a
            // missing comment is stored as NULL, as on insert.
            db.execSQL(sql, new Object[]{item.comment == null ? null : item.comment.replace("\"", ""), id});
        }

        // Closes the handle from whichever branch ran.
        db.close();
    }

    //Получить список карт клиента
    public void loadClientCards(ArrayList<TariffInfo> items) {
        // Opened outside the try, so a failure to open reaches the caller instead of being logged.
        db = helper.getReadableDatabase();
        db.setLockingEnabled(false);

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM ClientCard " +
                    "ORDER BY _id", new String[]{});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            TariffInfo result = new TariffInfo();

                            // The three TariffInfo values map to UUID, Type and TextInfo, the same
                            // pairing saveClientCards writes.
                            result.firstValue = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                            result.secondValue = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                            result.thirdValue = cursor.getString(cursor.getColumnIndexOrThrow("TextInfo"));

                            items.add(result);

                        } catch (SQLiteException se) {
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db.close();
        } catch (SQLiteException se) {
            Log.d("iTaxi", "Ошибка подгрузки списка " + se.getMessage());
        }
    }

    //Сохранить список карт клиента
    public void saveClientCards(ArrayList<TariffInfo> items) {
        // Every stored card is deleted first, so the table is replaced by the new list rather than
        // merged with it.
        db = helper.getWritableDatabase();
        String sql = "DELETE FROM ClientCard ;";
        db.execSQL(sql);

        try {
            // The helper returns the handle that is already open, so the delete and the inserts
            // share one connection.
            db = helper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            // Rows are inserted in list order, so loadClientCards returns them in the same order;
            // an empty list leaves the table empty.
            for (int i = 0; i < items.size(); i++) {
                TariffInfo r = items.get(i);
                cv.clear();
                cv.put("UUID", r.firstValue);
                cv.put("Type", r.secondValue);
                cv.put("TextInfo", r.thirdValue);

                db.insert("ClientCard", null, cv);
            }
            // Closed only after all inserts; an exception skips this close and is logged below.
            db.close();
        } catch (SQLiteException se) {
            Log.d("iTaxi", "Ошибка " + se.getMessage());
        }

    }
}
