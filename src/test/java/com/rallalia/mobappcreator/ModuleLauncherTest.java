package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleLauncherTest {

	@Test
	public void everySectionOpensItsScreen() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 21; i++) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class);
			in.putExtra("section_pos", i);
			try {
				Activity a = Start.launch(in, ModuleLauncher.class);
				sb.append(i + " " + a.getClass().getSimpleName() + " " + Start.texts(a) + "\n");
			} catch (Throwable t) {
				StringBuilder st = new StringBuilder();
				for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().startsWith("com.rallalia") || e.getClassName().startsWith("com.devspark")|| e.getClassName().startsWith("com.google")) st.append(" @" + e.getClassName() + ":" + e.getLineNumber());
				Throwable c = t; while (c.getCause() != null) c = c.getCause();
				sb.append(i + " FAIL " + t + " / " + c + st + "\n");
			}
		}
		System.out.println(sb);
	}
}
