package net.lannedex.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Point3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScreenSplashTest {

	@Test
	public void tapOpensTheMainMenu() {
		ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
		// MISC is empty, so the decoded string is too
		assertEquals("", MainActivity.ALTER);

		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** The splash's renderer on a 1080x1920 surface, set up as the GL thread does it. */
	private static ScreenSplash.MyRenderer renderer(GL10 gl) {
		ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
		ScreenSplash.MyRenderer renderer = splash.new MyRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1080, 1920);
		return renderer;
	}

	@Test
	public void rendererTexturesTheSceneAndLetsTheLeavesFall() throws Exception {
		// A GL that hands out texture names 1, 2, 3...
		int[] names = { 0 };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) ((int[]) args[1])[(int) args[2]] = ++names[0];
					return null;
				});
		ScreenSplash.MyRenderer renderer = renderer(gl);

		// Background, leaves and text each have their own texture
		assertEquals(1, renderer.mBackground.texture);
		for (TileOGL leaf : renderer.mSprite) assertEquals(2, leaf.texture);
		assertEquals(3, renderer.mTextSprite.texture);
		// The text sits just above the bottom edge
		assertEquals(-1920f / 1080 + 0.0625f, renderer.mTextSprite.position.y, 1e-4);

		float top = renderer.mScreenNormHeight;
		float y = renderer.mSprite[0].position.y;
		renderer.mSprite[1].setPosition(new Point3f(0.0f, -top - 0.01f, 0.0f));
		Thread.sleep(20);
		renderer.onDrawFrame(gl);
		assertTrue(renderer.mSprite[0].position.y < y);
		// A leaf past the bottom starts again above the top
		assertTrue(renderer.mSprite[1].position.y >= top);
		// The text pulses between 0.875 and 1.125 of its size
		float scale = renderer.mTextSprite.tileSize.x;
		assertTrue(scale >= 0.875f && scale <= 1.125f);
		assertNotEquals(1.0f, scale, 0);
	}

	@Test
	@Config(instrumentedPackages = "net.lannedex.zen")
	public void frameTimeStaysExactAfterLongUptime() {
		// The app reads Robolectric's clock here, set to a month of uptime
		ShadowSystemClock.advanceBy(Duration.ofDays(30));
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
		ScreenSplash.MyRenderer renderer = renderer(gl);

		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		renderer.onDrawFrame(gl);
		assertEquals(0.016f, renderer.mSineTime, 1e-5);
	}
}
