/*
 * Drives ZzRegister through fill(), which types the email, password, confirmation and nickname and
 * presses register, then reads the check label under each field. Bad input only fills those labels
 * and starts nothing. Valid input goes to the server, stores the new user and opens ZzMain. A
 * taken email shows the server's message. Back returns to ZzLogin.
 */
package cc.dallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends Harness {

	private ZzRegister open() {
		return Robolectric.buildActivity(ZzRegister.class).setup().get();
	}

	private void fill(ZzRegister register, String email, String password, String confirm, String nick) {
		((EditText) register.findViewById(R.id.register_email)).setText(email);
		((EditText) register.findViewById(R.id.register_password)).setText(password);
		((EditText) register.findViewById(R.id.register_confirmpassword)).setText(confirm);
		((EditText) register.findViewById(R.id.register_nick)).setText(nick);
		// Every fill presses register, so each group of assertions follows one submit.
		register.findViewById(R.id.register_btn).performClick();
	}

	private String check(ZzRegister register, int id) {
		return ((TextView) register.findViewById(id)).getText().toString();
	}

	@Test
	public void fieldChecksShowTheirMessagesAndSendNothing() {
		ZzRegister register = open();
		// Empty email, password and nickname each give their empty message, and a confirmation "x"
		// against an empty password gives pw_inconsistent.
		fill(register, "", "", "x", "");
		assertEquals(register.getString(R.string.email_empty), check(register, R.id.txtemailcheck));
		assertEquals(register.getString(R.string.pw_empty), check(register, R.id.txtpwcheck));
		assertEquals(register.getString(R.string.pw_inconsistent), check(register, R.id.txtconfirmpwcheck));
		assertEquals(register.getString(R.string.nick_empty), check(register, R.id.txtnickcheck));

		// "bad@" is not a valid email, "abc" is a password of the wrong length, and the one-letter
		// nickname "x" is of the wrong length too.
		fill(register, "bad@", "abc", "abc", "x");
		assertEquals(register.getString(R.string.email_invalid), check(register, R.id.txtemailcheck));
		assertEquals(register.getString(R.string.pw_length), check(register, R.id.txtpwcheck));
		assertEquals(register.getString(R.string.nick_length), check(register, R.id.txtnickcheck));

		// "abc-12" passes the length check but its "-" makes it invalid, and the space in "a b"
		// makes the nickname invalid.
		fill(register, "ok@test.example", "abc-12", "abc-12", "a b");
		assertEquals(register.getString(R.string.pw_invalid), check(register, R.id.txtpwcheck));
		assertEquals(register.getString(R.string.nick_invalid), check(register, R.id.txtnickcheck));
		// None of the failed submits started an activity.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void registeringStoresTheNewUserAndOpensMain() throws Exception {
		ZzRegister register = open();
		fill(register, "fay@test.example", "abcd12", "abcd12", "小飞");
		// Success ends with the register screen finishing, so the test waits for that before
		// checking what was stored.
		waitFor(() -> register.isFinishing());

		assertEquals(ZzMain.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getString("userId", "").isEmpty());
		// The stored userName is the email typed, while userId is the id the server gave.
		assertEquals("fay@test.example", prefs().getString("userName", ""));
	}

	@Test
	public void anEmailAlreadyTakenShowsTheServersMessage() throws Exception {
		server.addUser("gus@test.example", "abcd12", "gus");
		ZzRegister register = open();
		fill(register, "gus@test.example", "abcd12", "abcd12", "gus2");
		// The server's message arrives as a toast, and the screen stays open.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}

	@Test
	public void backReturnsToTheLoginScreen() {
		ZzRegister register = open();
		// Back starts ZzLogin with "noclick" set to true and finishes the register screen.
		register.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Intent started = shadowOf(register).getNextStartedActivity();
		assertEquals(ZzLogin.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("noclick", false));
		assertTrue(register.isFinishing());
	}
}
