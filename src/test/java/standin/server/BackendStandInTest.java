/*
 * Checks the BackendStandIn server's login rules over real HTTP: SMS code login, refusal of
 * unknown tokens, and email registration followed by binding a phone. Each test starts its own
 * server and stops it afterwards, and call() builds the request URL, sends it and parses the JSON
 * reply. All outcomes are read from the reply's code and msg fields, since call() requires HTTP
 * 200 even for refusals.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backend stand-in's rules that the login jobs rest on. */
public class BackendStandInTest {

    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so codes and accounts made by one test are not seen by
        // another.
        server = BackendStandIn.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject call(String method, String path, String token, String... params) throws Exception {
        // The token goes both into the query string and into a token header, so the server can
        // find it either way; an empty string stands for no login.
        StringBuilder url = new StringBuilder(server.baseUrl() + "app/" + path + "?token=" + token);
        // params are name/value pairs in order; only the values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", token);
        // Refusals still come with HTTP 200, so every test checks the JSON code instead of the
        // status.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void smsLoginRefusesAWrongCodeAndAcceptsTheSentOne() throws Exception {
        assertEquals(0, call("GET", "app_user_client/get_login_sms", "", "phone", "13800000001").get("code").getAsInt());
        String code = server.lastCode("13800000001");
        // Picks a six-digit code that surely differs from the one the server sent.
        String wrong = code.equals("000000") ? "111111" : "000000";

        JsonObject refused = call("POST", "app_user_client/do_phone_login", "", "phone", "13800000001", "code", wrong);
        assertNotEquals(0, refused.get("code").getAsInt());
        assertEquals("验证码错误", refused.get("msg").getAsString());

        JsonObject ok = call("POST", "app_user_client/do_phone_login", "", "phone", "13800000001", "code", code);
        assertEquals(0, ok.get("code").getAsInt());
        // The token sits at datas.wxUserEntity.token and is then used to prove it opens a call
        // that needs a login.
        String token = ok.getAsJsonObject("datas").getAsJsonObject("wxUserEntity").get("token").getAsString();
        assertEquals(0, call("GET", "app_device_client/get_app_user_device_list", token).get("code").getAsInt());
        // a code serves once
        assertNotEquals(0, call("POST", "app_user_client/do_phone_login", "", "phone", "13800000001", "code", code).get("code").getAsInt());
    }

    @Test
    public void anUnknownTokenIsRefused() throws Exception {
        JsonObject reply = call("GET", "app_device_client/get_app_user_device_list", "no-such-token");
        assertNotEquals(0, reply.get("code").getAsInt());
        assertFalse(reply.get("msg").getAsString().isEmpty());
        // The heartbeat with no token at all is refused too.
        assertNotEquals(0, call("POST", "app_user_client/heartbeat", "").get("code").getAsInt());
    }

    @Test
    public void emailRegistersThenAWrongPasswordGetsTheServersMessage() throws Exception {
        JsonObject registered = call("POST", "app_user_client/do_email_register_or_login", "", "email", "a@b.cn", "password", "secret1");
        assertEquals(0, registered.get("code").getAsInt());
        // no phone yet: no token, and the entity also stands at the top level
        assertFalse(registered.getAsJsonObject("datas").getAsJsonObject("wxUserEntity").has("token"));
        assertEquals("a@b.cn", registered.getAsJsonObject("wxUserEntity").get("email").getAsString());

        JsonObject wrong = call("POST", "app_user_client/do_email_register_or_login", "", "email", "a@b.cn", "password", "other1");
        // A wrong password for an existing email is expected to get code 2 and the server's own
        // message.
        assertEquals(2, wrong.get("code").getAsInt());
        assertEquals("密码错误", wrong.get("msg").getAsString());

        // Asks for an SMS code first so that lastCode has one to bind the phone to the email
        // account.
        call("GET", "app_user_client/get_login_sms", "", "phone", "13900000002");
        JsonObject bound = call("POST", "app_user_client/update_wxuser_phone", "", "phone", "13900000002",
                "smsCode", server.lastCode("13900000002"), "email", "a@b.cn");
        // Once a phone is bound the entity carries a token, and the top-level copy carries
        // avatarUrl.
        assertNotNull(bound.getAsJsonObject("datas").getAsJsonObject("wxUserEntity").get("token"));
        assertNotNull(bound.getAsJsonObject("wxUserEntity").get("avatarUrl"));
    }
}
