package ru.alrafen.istudioshop.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.alrafen.istudioshop.R;

/**
 * GETs a path of the shop's server (the setting server_url) with query parameters, reads the JSON
 * answer with Gson and hands it to the receiver. Nothing here touches a view before onPostExecute,
 * so a task may be started from any thread.
 */
public abstract class GetTask<T> extends AsyncTask<Void, Void, T> {

    private final Receiver<T> receiver;
    private final Class<T> type;
    private final Uri.Builder uri;
    private String error;

    protected GetTask(Context context, Receiver<T> receiver, Class<T> type, String path) {
        this.receiver = receiver;
        this.type = type;
        uri = Uri.parse(context.getString(R.string.server_url) + path).buildUpon();
    }

    protected void addParam(String name, Object value) {
        uri.appendQueryParameter(name, String.valueOf(value));
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = connection.getResponseCode() + " " + connection.getResponseMessage();
                    return null;
                }
                return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), type);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (result == null) {
            receiver.onFailure(error);
        } else {
            receiver.onSuccess(result);
        }
    }
}
