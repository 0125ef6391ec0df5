/*
 * Drives the ZzLogin screen against the stub server. A good login stores the credentials and opens
 * ZzMain, while a refused one shows the server's text and reveals the find-password link. An
 * unreachable server brings a retry prompt, and empty fields are caught before any request. A
 * stored user skips the form, and find-password checks the email before asking the server.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Harness {

	/**
	 * setup runs the lifecycle through resume, so the screen is live when returned.
	 */
	private ZzLogin open() {
		return Robolectric.buildActivity(ZzLogin.class).setup().get();
	}

	private void type(ZzLogin login, String email, String password) {
		((EditText) login.findViewById(R.id.login_username)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginStoresTheUserAndOpensMain() throws Exception {
		long id = server.addUser("anna@test.example", "secret1", "anna");
		ZzLogin login = open();
		type(login, "anna@test.example", "secret1");
		login.findViewById(R.id.login_btn).performClick();
		// The login reply arrives from a request thread, so the test polls until the screen
		// finishes instead of asserting at once.
		waitFor(() -> login.isFinishing());

		assertEquals(ZzMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Long.toString(id), prefs().getString("userId", ""));
		assertEquals("anna@test.example", prefs().getString("userName", ""));
		assertEquals("secret1", prefs().getString("userPw", ""));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndTheFindPasswordLink() throws Exception {
		server.addUser("bob@test.example", "secret1", "bob");
		ZzLogin login = open();
		TextView findPassword = login.findViewById(R.id.findpw_btn);
		// Hidden until a login has failed.
		assertEquals(View.GONE, findPassword.getVisibility());
		type(login, "bob@test.example", "wrong");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, findPassword.getVisibility());
		// Nothing is stored on a refused login, so the default empty string comes back.
		assertEquals("", prefs().getString("userId", ""));
	}

	@Test
	public void aLoginThatCannotReachTheServerOffersARetry() throws Exception {
		ZzLogin login = open();
		whileServerDown(() -> {
			type(login, "hana@test.example", "secret1");
			login.findViewById(R.id.login_btn).performClick();
			// Still inside the steps, since the dialog must appear while the server is down;
			// returning null satisfies Callable<Void>.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(login.getString(R.string.network_error), dialogMessage());
			return null;
		});
		// Added only after the restart; pressing retry with the same typed email and password now
		// succeeds.
		server.addUser("hana@test.example", "secret1", "hana");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> login.isFinishing());
		assertEquals(ZzMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyEmailOrPasswordPrompts() {
		ZzLogin login = open();
		// No polling: empty fields are rejected on the main thread before any request, first the
		// email, then, with an email typed, the password.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.please_input_email), dialogMessage());
		type(login, "carl@test.example", "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.please_input_pw), dialogMessage());
	}

	@Test
	public void storedUserLogsInInTheBackgroundAndOpensMainAtOnce() throws Exception {
		long id = server.addUser("dora@test.example", "secret1", "dora");
		prefs().edit().putString("userId", Long.toString(id)).putString("userName", "dora@test.example")
				.putString("userPw", "secret1").commit();
		// The stored userId, userName and userPw make the screen switch to ZzMain during setup,
		// before any reply, which is why no waitFor is needed.
		ZzLogin login = open();

		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(ZzMain.class.getName(), started.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void findPasswordChecksTheEmailAndTellsWhenTheMailIsSent() throws Exception {
		server.addUser("eva@test.example", "secret1", "eva");
		ZzLogin login = open();
		type(login, "not an email", "");
		login.findViewById(R.id.findpw_btn).performClick();
		// An invalid address is rejected at once, before any confirmation dialog.
		assertEquals(login.getString(R.string.email_invalid), dialogMessage());

		type(login, "eva@test.example", "");
		login.findViewById(R.id.findpw_btn).performClick();
		// The confirmation's positive button sends the request; the server's answer is awaited as
		// a new dialog message.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogMessage().startsWith("密码已发送"));
	}

	@Test
	public void findPasswordForAnUnknownEmailShowsTheServersMessage() throws Exception {
		ZzLogin login = open();
		type(login, "nobody@test.example", "");
		login.findViewById(R.id.findpw_btn).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "用户名不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A failed lookup starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
