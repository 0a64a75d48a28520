/*
 * Resolves the activity that the launcher intent points to in this package and builds it through
 * its full setup, as a phone start would. It then reads the title and subtitle of each row in the
 * list that is the content frame's first child. The titles are checked against the expected game
 * names, and the window's decor view is drawn into a bitmap that is written as a PNG.
 */
package ru.belnotra.thousandplus.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone does: the manifest's launcher activity through the real App. Prints
 * what the screen lists and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void opensOnTheListOfGames() throws Exception {
		// Resolving the launcher intent, rather than naming an activity class, makes the test
		// follow whichever activity the manifest marks as the launcher.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

		// The cast assumes that the content frame's first child is the ListView, so a different
		// root layout fails here.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			shown.append(((TextView) row.findViewById(R.id.text)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.text2)).getText()).append('\n');
		}
		System.out.println(activity.getTitle() + "\n" + shown);
		// Each row was appended as "title: subtitle\n". The first replaceAll turns every ":
		// subtitle\n" into ", " and the second drops the trailing ", ", so "A: x\nB: y\n" becomes
		// "A, B".
		assertEquals("Девятка, Тысяча, Косынка, Дурак, Свободная ячейка",
				shown.toString().replaceAll(":[^\n]*\n", ", ").replaceAll(", $", ""));

		View decor = activity.getWindow().getDecorView();
		// The decor view has a laid-out size only after setup(), and the class-level NATIVE
		// graphics mode makes the draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
