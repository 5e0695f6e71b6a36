package com.rallalia.mobappcreator.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.Start;
import com.rallalia.mobappcreator.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void loginConfiguration() {
		// Set before every test so MainActivity's configuration includes the login section.
		System.setProperty("backend.login", "1");
	}

	@After
	public void plainConfiguration() {
		// Cleared afterwards because the property is JVM-wide and would otherwise put the login
		// screen in front of other test classes.
		System.clearProperty("backend.login");
	}

	static Activity start() {
		return Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
	}

	/** Types into the form's fields (0 first) and taps the button; returns the screen on top and the toast. */
	static Activity send(Activity a, String button, String... fields) {
		// Resetting first means getTextOfLatestToast can only return a toast raised by this send.
		ShadowToast.reset();
		// Field i is found by the text of its index ("0", "1", ...), so the arguments must follow
		// the form's field order, e-mail first.
		for (int i = 0; i < fields.length; i++) Start.field(a.getWindow().getDecorView(), "" + i).setText(fields[i]);
		Start.tap(a, button);
		return Start.follow(a);
	}

	@Test
	public void loginComesFirstThenTheMenuAndNextStartSkipsIt() {
		Activity a = start();
		assertEquals(LoginFormView.class, a.getClass());
		// recreated by the system (a rotation), the form shows its pictures again
		assertTrue(Start.texts(Start.recreated(a)).contains("Ingresar"));
		a = send(a, "Ingresar", "demo@example.com", "demo123");
		assertEquals(GridMenuActivity.class, a.getClass());
		// A successful login stores the user under "loginUser".
		assertEquals("demo@example.com", RuntimeEnvironment.getApplication()
				.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).getString("loginUser", ""));
		// With "loginUser" stored, a fresh start goes straight to the grid menu.
		assertEquals(GridMenuActivity.class, start().getClass());
	}

	@Test
	public void loginAnswers() {
		Activity a = start();
		send(a, "Ingresar", "demo", "demo123");
		// A value without e-mail form gets the validation toast.
		assertEquals("El e-mail ingresado no es válido", ShadowToast.getTextOfLatestToast());
		send(a, "Ingresar", "demo@example.com", "mala");
		assertEquals("El correo electrónico o la contraseña no son correctos.", ShadowToast.getTextOfLatestToast());
		// Replaces the private "ws" field with a client aimed at a local port the test expects to
		// refuse connections; the request fails, no screen opens, and the data error toast is
		// shown.
		ReflectionHelpers.setField(a, "ws", new WebService("http://127.0.0.1:1/api/v3/"));
		assertEquals(a, send(a, "Ingresar", "demo@example.com", "demo123"));
		assertEquals("No se pudieron obtener los datos", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgotPasswordAnswers() {
		Activity login = start();
		Start.tap(login, "¿Olvidaste tu contraseña?");
		Activity a = Start.follow(login);
		assertEquals(ForgotPassFormView.class, a.getClass());
		send(a, "Recuperar contraseña", "demo");
		assertEquals("El e-mail ingresado no es válido", ShadowToast.getTextOfLatestToast());
		send(a, "Recuperar contraseña", "nadie@example.com");
		assertEquals("No existe ninguna cuenta con ese correo electrónico.", ShadowToast.getTextOfLatestToast());
		send(a, "Recuperar contraseña", "demo@example.com");
		assertEquals("Te enviamos un e-mail para recuperar tu contraseña", ShadowToast.getTextOfLatestToast());
		// A successful recovery request also finishes the form.
		assertTrue(a.isFinishing());
	}
}
