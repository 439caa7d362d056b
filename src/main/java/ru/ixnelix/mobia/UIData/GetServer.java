/*
 * Reports whether the server is reachable by returning ServerConnect.runAsyncIsServerAvailable,
 * with a new ServerConnect built on each call.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.ixnelix.mobia.Core.ServerConnect;

public class GetServer {
    private SQLiteDatabase dataBase;

    private Context context;

    public GetServer(Context context) {
        this.context = context;
    }

    public boolean getServer() {
        ServerConnect serverConnect = new ServerConnect(this.context);
        return serverConnect.runAsyncIsServerAvailable();
    }






}
