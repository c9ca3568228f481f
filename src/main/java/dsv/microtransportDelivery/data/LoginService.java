/*
 * Runs each account and trip command on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the command and calls the server through request. It turns the answer into
 * bundle values with json or save, then reports through the caller's ResultReceiver. Every bundle
 * carries the callerId back, so one receiver can tell its callers apart. Sign-ins also fill the
 * shared Global session fields that later requests read for their credentials.
 */
package dsv.microtransportDelivery.data;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.scanlibrary.ScanConstants;

import dsv.microtransportDelivery.common.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the sign-in and account requests of the screens and answers through their receiver:
 * 0 when started, 1 when done, 2 on an error (message in Intent.EXTRA_TEXT).
 */
public class LoginService extends IntentService {

    public LoginService() {
        super("LoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String command = intent.getStringExtra("command");
        int callerId = intent.getIntExtra("callerId", 0);

        Bundle b = new Bundle();
        b.putInt("callerId", callerId);
        // The start notice goes out before any work, so the receiver hears of the request even if
        // the command then fails.
        receiver.send(0, b);

        b = new Bundle();
        b.putInt("callerId", callerId);
        try {
            // A null command makes the switch throw; the catch reports that as an error. An
            // unknown command matches no case and is reported as done, with only callerId in the
            // bundle.
            switch (command) {
                case "login":
                    String password = intent.getStringExtra("password");
                    byte mode = signIn(Global.SERVICE_URI + "/login", auth(intent.getStringExtra("userid"), password), "LoginResult");
                    // The password is kept only after a successful sign-in, because request falls
                    // back to the user id and this password when no token is held.
                    if (mode == 1)
                        Global.Password = password;
                    b.putByte("MODE", mode);
                    break;
                case "login_non":
                    // The empty auth string sends no Authorization header, so the trip number in
                    // the path is the only credential.
                    b.putByte("MODE", signIn(Global.SERVICE_URI + "/logintrip/" + intent.getStringExtra("tripNo"), "", "LoginTripResult"));
                    break;
                case "changepassword":
                    JSONObject body = new JSONObject();
                    body.put("NewPassword", intent.getStringExtra("NewPassword"));
                    b.putBoolean("Data", json(request("POST", Global.SERVICE_URI + "/changepassword",
                            auth(intent.getStringExtra("userid"), intent.getStringExtra("password")), body.toString()))
                            .getBoolean("ChangePasswordResult"));
                    break;
                case "closetrip":
                    // The "{}" body makes request open an output stream and write it. Credentials
                    // come from the signed-in session, because auth is null.
                    b.putBoolean("Data", json(request("POST", Global.SERVICE_URI + "/closetrip/" + Global.getHRAssetId(), null, "{}"))
                            .getBoolean("CloseTripResult"));
                    break;
                case "tripdocuments":
                    JSONArray docs = json(request("GET", Global.SERVICE_URI + "/tripdocuments/" + intent.getStringExtra("vehicledetailid"), null, null))
                            .getJSONArray("GetTripDocumentsResult");
                    ArrayList<TripDocument> list = new ArrayList<>();
                    for (int i = 0; i < docs.length(); i++) {
                        TripDocument doc = new TripDocument();
                        doc.TripDocumentId = docs.getJSONObject(i).getString("TripDocumentId");
                        doc.DocumentName = docs.getJSONObject(i).getString("DocumentName");
                        list.add(doc);
                    }
                    b.putParcelableArrayList("Data", list);
                    break;
                case "donloadtripdocument":
                    String name = intent.getStringExtra("DocumentName");
                    // The file is written under the scan image folder with the document's own
                    // name, and its path is returned as Data for the caller to open.
                    b.putString("Data", save(request("GET", Global.SERVICE_URI + "/tripdocument/" + intent.getStringExtra("TripDocumentId"), null, null),
                            new File(ScanConstants.IMAGE_PATH, name)));
                    b.putString("DocumentName", name);
                    break;
                case "checkversion":
                    JSONObject version = json(request("GET", Global.SERVICE_URI + "/appversion", null, null)).getJSONObject("GetAppVersionResult");
                    // Versions compare as decimal numbers, so "1.10" is read as 1.1 and is not
                    // newer than "1.9". A version that cannot be parsed throws and is reported as
                    // an error.
                    boolean newer = Double.parseDouble(version.getString("Version")) > Double.parseDouble(intent.getStringExtra("versionName"));
                    // An empty string tells the caller that no update is needed.
                    b.putString("Data", newer ? version.getString("ApkUrl") : "");
                    break;
                case "downloadapk":
                    // serverFolder is used as a full download URL and androidFolder as a full
                    // target file path; nothing beyond callerId goes into the bundle.
                    save(request("GET", intent.getStringExtra("serverFolder"), null, null), new File(intent.getStringExtra("androidFolder")));
                    break;
            }
            receiver.send(1, b);
        } catch (Exception e) {
            // Any failure ends here with its message for the receiver, whether it comes from the
            // network, from JSON parsing, from a missing extra or from a number that will not
            // parse.
            b.putString(Intent.EXTRA_TEXT, e.getMessage());
            receiver.send(2, b);
        }
    }

    // Signs in with the profile the server answers at url: 1 when signed in, 0 when refused or unreachable
    private byte signIn(String url, String auth, String resultName) throws JSONException {
        JSONObject p;
        try {
            // An IOException, including a non-200 answer from request, yields 0. A malformed
            // answer or a missing field instead throws JSONException out to onHandleIntent, which
            // reports an error.
            p = json(request("GET", url, auth, null)).getJSONObject(resultName);
        } catch (IOException e) {
            return 0;
        }
        UserProfile profile = new UserProfile();
        profile.UserId = p.getString("UserId");
        profile.OrganizationId = p.getString("OrganizationId");
        profile.LocationId = p.getString("LocationId");
        profile.LocationName = p.getString("LocationName");
        profile.Roles = p.getString("Roles");
        profile.Token = p.getString("Token");
        profile.TimeZone = p.getString("TimeZone");
        profile.AppStartPage = p.getString("AppStartPage");
        profile.HRAssetId = p.getString("HRAssetId");
        profile.PersonalId = p.getString("PersonalId");

        // These Global fields are the session state: request sends Token on later calls, and
        // closetrip reads the HR asset id.
        Global.UserId = profile.UserId;
        Global.setHRAssetId(profile.HRAssetId);
        Global.Token = profile.Token;
        Global.UserStartPage = profile.AppStartPage;
        Global.PersonalId = profile.PersonalId;
        // A TimeZone that is not an integer throws NumberFormatException after the other Global
        // fields are already set; onHandleIntent then reports it as an error.
        Global.UserTimeZone = Integer.parseInt(profile.TimeZone);
        return 1;
    }

    private static String auth(String userId, String password) throws IOException {
        // Only the password is Base64 encoded: user "driver" with password "abc" gives
        // "driver:YWJj".
        return userId + ":" + Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    // auth: the Authorization to send, "" for none, null for the signed-in user's Token or Authorization
    private static InputStream request(String method, String url, String auth, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (auth == null) {
            // A token stored as the text "null" counts as no token, so the request falls back to
            // the saved user id and password.
            if (Global.Token != null && !Global.Token.isEmpty() && !Global.Token.equals("null"))
                conn.setRequestProperty("Token", Global.Token);
            else
                conn.setRequestProperty("Authorization", auth(Global.UserId, Global.Password));
        } else if (!auth.isEmpty()) {
            conn.setRequestProperty("Authorization", auth);
        }
        conn.setRequestProperty("Accept", "application/json");
        // The JSON content type is sent on every request, GET requests included.
        conn.setRequestProperty("Content-type", "application/json");
        conn.setUseCaches(false);
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200 becomes an IOException that carries the code, for example
        // "Server error 401".
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("Server error " + conn.getResponseCode());
        return conn.getInputStream();
    }

    private static JSONObject json(InputStream in) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
        // Only the first line is parsed, so the server must send the whole JSON object on one
        // line.
        String line = br.readLine();
        br.close();
        return new JSONObject(line);
    }

    private static String save(InputStream in, File file) throws IOException {
        // Missing parent folders are created first. The input is read to its end, and both streams
        // are closed before the path is returned.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        out.close();
        in.close();
        return file.getPath();
    }
}
