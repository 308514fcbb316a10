package io.renvaza.util;

import com.alibaba.fastjson.JSON;

/** Where a MySQL database is, as a config entry holds it in JSON. */
public class MySQLConfig {
    public String host = "127.0.0.1";
    public int port = 3306;
    public String user;
    public String password;
    public String database;

    public static MySQLConfig parseJSON(String json) {
        // A missing config entry fails here with a clear message rather than later inside the JSON
        // parser.
        if (json == null) {
            throw new IllegalArgumentException("No MySQL configuration given");
        }
        return JSON.parseObject(json, MySQLConfig.class);
    }

    final String getUrl() {
        return "jdbc:mysql://" + host + ":" + port + "/" + database;
    }
}
